package no.quanolia.alfresco.repo.script;

import java.util.HashMap;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;

import org.alfresco.model.DataListModel;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.dictionary.DataTypeDefinition;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.dictionary.PropertyDefinition;
import org.alfresco.service.cmr.dictionary.TypeDefinition;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.jmock.Expectations;
import org.jmock.Mockery;
import org.jmock.integration.junit4.JUnit4Mockery;
import org.jmock.lib.legacy.ClassImposteriser;
import org.junit.Test;

public class ScriptHelperTest {
	
	@Test
	public void testGetTextFields() {
		Mockery m = new JUnit4Mockery();
		// ClassImposteriser lets jMock mock concrete classes as well as interfaces.
		m.setImposteriser(ClassImposteriser.INSTANCE);
		final ServiceRegistry serviceRegistry = m.mock(ServiceRegistry.class);
		final NodeService nodeService = m.mock(NodeService.class);
		final DictionaryService dictionaryService = m.mock(DictionaryService.class);
		final TypeDefinition typeDefinition = m.mock(TypeDefinition.class);
		final NamespaceService namespaceService = m.mock(NamespaceService.class);
		// A real NodeRef is used rather than a mock so that it can serve as a matching argument in
		// the expectations below.
		final NodeRef nodeRef = new NodeRef("node://the/test");
		ScriptHelper helper = new ScriptHelper();
		helper.setServiceRegistry(serviceRegistry);
		helper.setNodeService(nodeService);
		// Every expectation uses allowing, so each call may happen any number of times, including
		// zero, and none is verified.
		m.checking(new Expectations() { {
			allowing(serviceRegistry).getDictionaryService();will(returnValue(dictionaryService));
			allowing(serviceRegistry).getNamespaceService();will(returnValue(namespaceService));
			allowing(namespaceService).getNamespaceURI("lysedl");will(returnValue("http://ns.quanolia.no/model/datalist/1.0"));
			allowing(dictionaryService).getType(LyseDatalistModel.TYPE_ISSUE_LIST);will(returnValue(typeDefinition));
			final DataTypeDefinition dataTypeDefinition = m.mock(DataTypeDefinition.class);
			allowing(dataTypeDefinition).getName();will(returnValue(DataTypeDefinition.TEXT));
			final PropertyDefinition propDef = m.mock(PropertyDefinition.class);
			allowing(propDef).getDataType();will(returnValue(dataTypeDefinition));
			Map<QName, PropertyDefinition> properties = new HashMap<QName, PropertyDefinition>();
			// Both properties share one PropertyDefinition whose data type is TEXT, so the type
			// exposes exactly two text fields.
			properties.put(LyseDatalistModel.PROP_ISSUE_TITLE, propDef);
			properties.put(LyseDatalistModel.PROP_ISSUE_DESCRIPTION, propDef);
			allowing(dictionaryService).getProperty(LyseDatalistModel.PROP_ISSUE_TITLE);will(returnValue(propDef));
			allowing(dictionaryService).getProperty(LyseDatalistModel.PROP_ISSUE_DESCRIPTION);will(returnValue(propDef));
			allowing(typeDefinition).getProperties();will(returnValue(properties));
			// No will clause is given, so jMock answers with its default result.
			allowing(typeDefinition).getDefaultAspects();
			allowing(nodeService).getProperty(nodeRef,DataListModel.PROP_DATALIST_ITEM_TYPE);will(returnValue("lysedl:"+LyseDatalistModel.TYPE_ISSUE_LIST.getLocalName()));
			allowing(nodeService).exists(nodeRef);will(returnValue(true));
		} });
		// The search term is wrapped in literal double quotes, as it would be for a phrase search.
		String result = helper.getTextFields(nodeRef, "\"some string to search for\"");
		
		System.out.println(result);
	}
}
