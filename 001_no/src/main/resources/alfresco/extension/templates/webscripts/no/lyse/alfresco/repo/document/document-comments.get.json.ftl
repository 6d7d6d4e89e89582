{
    "comments": [<#list comments as c>
        {
            "postNodeRef": "${c.postNodeRef?json_string}",
            "commentBody": "${c.commentBody?json_string}",
            "userName": "${(c.userName!"")?json_string}",
            "owner": "${(c.owner!"")?json_string}",
            "dateCreated": "${c.dateCreated?json_string}",
            "documentCommentDocumentVersion": "${(c.documentCommentDocumentVersion!"")?json_string}",
            "documentCommentIsDone": ${(c.documentCommentIsDone!false)?c},
            "allowAnswer": ${c.allowAnswer?c},
            "inheritParentPermission": ${(c.inheritParentPermission!false)?c},
            "authority": ${c.authority}
        }<#sep>,</#sep></#list>
    ]
}
