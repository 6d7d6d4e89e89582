<html>
<body>
<p>Hi,</p>
<p>You have been assigned a task: <b>${(args.workflowTitle)!""}</b></p>
<#if (args.workflowDescription)??><p>${args.workflowDescription}</p></#if>
<#if (args.workflowDueDate)??><p>Due: ${args.workflowDueDate?string("yyyy-MM-dd")}</p></#if>
<p>Task: ${(args.workflowId)!""}</p>
</body>
</html>
