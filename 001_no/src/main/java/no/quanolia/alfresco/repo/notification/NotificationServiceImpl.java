/*
 * For each key of a property map, except the modifier, modified date and version label, posts one
 * site activity whose JSON data carries the property's local name and value as text, plus the node
 * reference, a document-details page link and a title. The data is built and posted only while the
 * node still exists. The activity is filed under the node's site and attributed to the node's
 * current modifier. The three services arrive through the setters and must all be set before
 * postMetaDataChanges runs.
 */
package no.quanolia.alfresco.repo.notification;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseModel;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.activities.ActivityService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class NotificationServiceImpl implements NotificationService
{
	private static Logger log = Logger.getLogger(NotificationServiceImpl.class);
	
	/**
	 * Activity type and application name passed unchanged to every postActivity call.
	 */
	private static final String ACTIVITY_TYPE = "no.quanolia.document.metadata-updated";
	private static final String APP_TYPE = "NotificationService";
	
	private ActivityService activityService;
	private NodeService nodeService;
	private SiteService siteService;
	
	@Override
	public void postMetaDataChanges(NodeRef nodeRef, Map<QName, Serializable> metaData) 
	{
		// Each remaining key produces its own activity, so three changed properties give three
		// feed entries; an empty map posts nothing.
		for (QName qName : metaData.keySet()) 
		{
			// These audit keys are filtered out so they never produce an activity of their own.
			if (!qName.equals(ContentModel.PROP_MODIFIER) &&
				!qName.equals(ContentModel.PROP_MODIFIED) &&
				!qName.equals(ContentModel.PROP_VERSION_LABEL)) 
			{
				if (log.isDebugEnabled()) {log.debug("####### " + qName + " changed meta: " + metaData.get(qName));}					
				
				//build activity feed data
				Map<String, String> data = new HashMap<String, String>();
				
				// A null value still yields an entry: custom1 becomes the empty string. Example:
				// key cm:title with value "Plan" gives custom0 "title" and custom1 "Plan".
				Serializable serializable = metaData.get(qName);
				if (serializable != null) 
				{
					data.put("custom0", qName.getLocalName());
					data.put("custom1", serializable.toString());
				}
				else 
				{
					data.put("custom0", qName.getLocalName());
					data.put("custom1", "");
				}
				
				// If the node no longer exists, the data built above is dropped and nothing is
				// posted for this key.
				if (nodeService.exists(nodeRef)) 
				{
					data.put("nodeRef", nodeRef.toString());					
					data.put("page", "document-details?nodeRef=" + nodeRef.toString());
					//check if it is ok to call doc numb directly
					Serializable docNum = nodeService.getProperty(nodeRef, LyseModel.PROP_DOC_NUMBER);
					// The document number is preferred as title; when it is null or equals Integer
					// 0, the node's cm:name is used instead, so docNum 0 on "spec.pdf" gives title
					// "spec.pdf".
					if  (docNum != null && !docNum.equals(Integer.valueOf(0))) 
					{
						data.put("title", docNum.toString());
					}
					else
					{
						data.put("title", nodeService.getProperty(nodeRef, ContentModel.PROP_NAME).toString());	
					}

					// The flat string map becomes a single JSON object, which is the activity's
					// data payload.
					String jsonData = JSONObject.toJSONString(data);
					if (log.isDebugEnabled()) {log.debug("posting update activity as json string: " + jsonData);}
										
					// The site short name found from the node is the site the activity is posted
					// to.
					String siteContext = siteService.getSite(nodeRef).getShortName();						
					
					activityService.postActivity(
							ACTIVITY_TYPE, 
							siteContext, 
							APP_TYPE, 
							jsonData, 
							nodeService.getProperty(nodeRef, ContentModel.PROP_MODIFIER).toString());
										
				}
			}
		}
	}
	
	public void setActivityService(ActivityService activityService) 
	{
		this.activityService = activityService;
	}
	
	public void setNodeService(NodeService nodeService) 
	{
		this.nodeService = nodeService;
	}
	
	public void setSiteService(SiteService siteService) 
	{
		this.siteService = siteService;
	}
}
