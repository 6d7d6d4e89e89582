<#import "json.lib.ftl" as json>
{
    "nodeRef": <@json.value nodeRef/>,
    "isActive": <@json.value isActive/>
}
