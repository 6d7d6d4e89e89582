<html>
<body>
<p>Hi ${inwf_inviteeFirstName!inwf_inviteeUserName!""},</p>
<p>${inwf_inviterUserName!"A project administrator"} has added you to the Lyse project site <b>${inwf_resourceName!""}</b> with the role ${inwf_inviteeRole!""}.</p>
<p>User name: ${inwf_inviteeUserName!""}</p>
</body>
</html>
