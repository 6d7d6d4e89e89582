<#import "json.lib.ftl" as json>
{
    "title": <@json.value title/>,
    "content": <@json.value content/>,
    "customerServiceNoderef": <@json.value customerServiceNoderef/>
}
