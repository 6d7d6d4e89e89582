package no.quanolia.alfresco.repo.form.processor.attribute;

import org.alfresco.repo.forms.Field;
import org.alfresco.repo.forms.FieldDefinition;
import org.alfresco.repo.forms.PropertyFieldDefinition;
import org.alfresco.service.cmr.dictionary.DataTypeDefinition;
import org.alfresco.service.namespace.QName;

/**
 * Contains the meta-data necessary to display the field in the Alfresco generic form component i.e a textfield with label, description etc
 *
 */

class AttributeField implements Field
{
    /**
     * Description of the Field
     */
    private FieldDefinition fieldDef;

    /**
     * The name of the field
     */
    private String name;

    /**
     * The value of the field
     */
    protected Object value;

    /**
     * Constructs the field with the given attributes
     *
     * @param name
     *            Name of the field
     * @param description
     *            Description of the field
     * @param displayLabel
     *            Label of the field
     * @param mandatory
     *            If this field is mandatory
     */
    public AttributeField(String name, String description,String displayLabel, boolean mandatory)
    {
        super();
        this.name = name;
        // The value is the display label itself, so the field shows its label text as its initial
        // value.
        this.value = displayLabel;
        QName type = DataTypeDefinition.TEXT;

        // The field is always typed as text, whatever the name or label.
        PropertyFieldDefinition propDef = new PropertyFieldDefinition(this.name, type.getLocalName());

        // Set type specific constraints
        propDef.setMandatory(mandatory);

        this.fieldDef = propDef;

        // Set common attributes
        this.fieldDef.setDescription(description);
        this.fieldDef.setLabel(displayLabel);
        // The data key is the bare name with no "prop_" prefix, so submitted data is keyed by the
        // field name alone.
        this.fieldDef.setDataKeyName(name);

    }

    @Override
    public FieldDefinition getFieldDefinition()
    {
        return this.fieldDef;
    }

    @Override
    public String getFieldName()
    {
        return this.name;
    }

    @Override
    public Object getValue()
    {
        return this.value;
    }


}
