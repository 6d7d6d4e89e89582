<html>
<body>
<p>Hi ${userName},</p>
<p>Your task <b>${workflowTitle!""}</b> is due<#if workflowDueDate??> on ${workflowDueDate?string("yyyy-MM-dd")}</#if>.</p>
<#if workflowDescription??><p>${workflowDescription}</p></#if>
<p>Task: ${workflowId}<#if workflowPooled> (pooled)</#if></p>
</body>
</html>
