<html>
<body>
<p>Hi ${firstName!""},</p>
<p>Recent activity in your Lyse project sites:</p>
<ul>
<#list (activities![]) as activity>
<li>${activity.siteNetwork!""}: ${activity.activityType!""} by ${activity.postUserId!""}</li>
</#list>
</ul>
</body>
</html>
