// Stand-in for the web-UI host: the mode a form is shown in.
package org.alfresco.web.config.forms;

public enum Mode
{
    /**
     * Only CREATE here; Share's Mode also has VIEW and EDIT.
     */
    CREATE
}
