<#import "report.lib.ftl" as report>
<@report.render/>
