/*
 * Integration test, run inside a remote repository, that checks attachment activity entries in
 * users' site feeds. setUp, as admin, creates two private project sites and four users, and puts
 * each user into a site role group. Each test creates a datalist item and links or unlinks a
 * content node through the attachments association. It then runs the activities post lookup and
 * feed generator jobs directly and reads one user's feed for that site. The data changes are
 * committed in their own new transactions before the two jobs run, so the jobs see them, and the
 * feed is read afterwards in a further transaction.
 */
package no.quanolia.alfresco.repo.it.policy;

import java.util.Date;

import no.quanolia.alfresco.repo.it.AbstractLyseRepoIntegrationTest;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;

import org.alfresco.model.ContentModel;
import org.alfresco.rad.test.AlfrescoTestRunner;
import org.alfresco.rad.test.Remote;
import org.alfresco.repo.activities.feed.FeedGenerator;
import org.alfresco.repo.activities.post.lookup.PostLookup;
import org.alfresco.repo.management.subsystems.ChildApplicationContextFactory;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper.RetryingTransactionCallback;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.GUID;
import org.alfresco.util.PropertyMap;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.context.ApplicationContext;
import org.springframework.dao.ConcurrencyFailureException;
import org.springframework.web.context.ContextLoader;

@RunWith(value = AlfrescoTestRunner.class)
@Remote(endpoint = "http://localhost:8765/alfresco")
public class AttachmentActivityPolicyIntegrationTest extends AbstractLyseRepoIntegrationTest {

	/**
	 * Used only to print every feed entry the tests read; error level makes the output appear
	 * whatever level is configured for info or debug.
	 */
	Logger log = Logger.getLogger(AttachmentActivityPolicyIntegrationTest.class);

    private SiteInfo site;
    private SiteInfo hseSite;
    private String contractorRepUser;
    private String companySiteUser;
    private String companyRepUser;
	private String observerUser;
    private NodeRef observerUserNodeRef;
	private NodeRef contractorRepGroupNodeRef;
    private NodeRef companyRepUserNodeRef;
    private NodeRef companySiteUserNodeRef;
    private NodeRef contractorRepUserNodeRef;
    private PostLookup postLookup;
    private FeedGenerator feedGenerator;

    /**
     * Resolved when the instance is built, from the web application context of the running server;
     * the post lookup and feed generator beans live in this subsystem's child context.
     */
    protected ChildApplicationContextFactory activitiesFeed =
            (ChildApplicationContextFactory) ContextLoader.getCurrentWebApplicationContext().getBean("ActivitiesFeed", ChildApplicationContextFactory.class);

    @Before
    public void setUp() throws Exception {

		// Site creation, user creation and group membership changes run as admin; the security
		// context is cleared again at the end of setUp.
		_authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());

		// The GUID suffix gives every run a fresh short name, so sites left by earlier runs do not
		// clash.
		site = createSite("contractor-project", "heheh"+GUID.generate(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
		hseSite = createSite("hse-site", "OAKDSOSKD"+GUID.generate(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);

		// Only the first site is checked here.
		Assert.assertNotNull(site);

        // Create the test users
        contractorRepUser = "contractorRep"+System.currentTimeMillis();
        // The millisecond suffix keeps user names distinct between runs; within one setUp the
        // prefixes differ, so equal timestamps still give four different names.
        contractorRepUserNodeRef = createUser(contractorRepUser);

        companySiteUser = "companySite"+System.currentTimeMillis();
        companySiteUserNodeRef = createUser(companySiteUser);

        companyRepUser = "companyRep"+System.currentTimeMillis();
        companyRepUserNodeRef = createUser(companyRepUser);

        observerUser = "observer"+System.currentTimeMillis();
        observerUserNodeRef = createUser(observerUser);

        // Add the users to their site role groups.
        String siteContractorRepGroupShortName = _siteService.getSiteRoleGroup(site.getShortName(), "SiteContractorRep");
        // The contractor rep joins the SiteContractorRep group of both sites; hseActivityTest
        // reads this user's feed for hseSite and relies on this second membership.
        _authorityService.addAuthority(siteContractorRepGroupShortName, contractorRepUser);
		// Kept as a node ref because createQAListItem links every QA item to this group as
		// responsible.
		contractorRepGroupNodeRef = _authorityService.getAuthorityNodeRef(siteContractorRepGroupShortName);

        String hseSiteContractorGrp = _siteService.getSiteRoleGroup(hseSite.getShortName(), "SiteContractorRep");
        _authorityService.addAuthority(hseSiteContractorGrp, contractorRepUser);

        String siteCompanyGroupShortName = _siteService.getSiteRoleGroup(site.getShortName(), "SiteCompanyOnSite");
        _authorityService.addAuthority(siteCompanyGroupShortName, companySiteUser);

        String siteCompanyRepGroupShortName = _siteService.getSiteRoleGroup(site.getShortName(), "SiteCompanyRep");
        _authorityService.addAuthority(siteCompanyRepGroupShortName, companyRepUser);

		String siteCompanyObsGroupShortName = _siteService.getSiteRoleGroup(site.getShortName(), "SiteCompanyObs");
		_authorityService.addAuthority(siteCompanyObsGroupShortName, observerUser);

        // getApplicationContext on the factory returns the subsystem's own context, which holds
        // the job beans the tests call directly.
        ApplicationContext activitiesFeedCtx = activitiesFeed.getApplicationContext();

        postLookup = (PostLookup)activitiesFeedCtx.getBean("postLookup");
        feedGenerator = (FeedGenerator)activitiesFeedCtx.getBean("feedGenerator");

        // Each test sets its own fully authenticated user, and the activities it posts are
        // attributed to that user.
        _authenticationComponent.clearCurrentSecurityContext();
    }

	@Override
	protected void cleanUp() {
		// Removes the four users by the names generated in setUp.
		deleteUser(contractorRepUser);
		deleteUser(companyRepUser);
		deleteUser(observerUser);
		deleteUser(companySiteUser);
	}

    /**
     * Creates a draft QA item in the site's "Quality Activities" datalist, committed in a new
     * transaction, with the site's SiteContractorRep group as responsible. The container lookup
     * runs in the caller's context, before that transaction.
     */
    private NodeRef createQAListItem () {

        // Assert.fail throws, so the container is never fetched when it is absent.
        if (!_siteService.hasContainer(site.getShortName(), "dataLists")) {
            Assert.fail("Datalist container gone missing!");
        }
        NodeRef datalistContainer = _siteService.getContainer(site.getShortName(), "dataLists");

        // 2: Fetch the QA list.
        NodeRef qaList = projectService.getDataListByName(datalistContainer, "Quality Activities");

        // 3: Create QA Activity item.
        final PropertyMap properties = new PropertyMap();

        // With read-write and requiresNew set, the item is committed before this returns, so the
        // later attachment transaction and the post lookup both see it.
        NodeRef qaListItemNodeRef = transactionHelper.doInTransaction(new RetryingTransactionCallback<NodeRef>() {

            @Override
            public NodeRef execute() throws Throwable {

                // 1: Add it to QA List
                properties.put(LyseModel.PROP_QA_REVIEW_STATUS, LyseModel.QAReviewStatus.DRAFT.getValue());
                properties.put(LyseModel.PROP_QA_DESCRIPTION, "QA Description.");
                properties.put(LyseModel.PROP_QA_ACTIVITY_TYPE, "Audit");
                properties.put(LyseModel.PROP_QA_HEADING, "QA Heading");
                properties.put(LyseModel.PROP_QA_DURATION, "4");
                properties.put(LyseModel.PROP_QA_DUE_DATE, new Date());
                properties.put(LyseModel.PROP_QA_AGREED_DATE, new Date());

                // A random association QName keeps each child name distinct inside the list.
                NodeRef qaListItemNodeRef = _nodeService.createNode(qaList, ContentModel.ASSOC_CONTAINS,
                        QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_QA_LIST, properties).getChildRef();

                // 2: Add an association to SiteContractorRep
                _nodeService.createAssociation(qaListItemNodeRef, contractorRepGroupNodeRef, LyseDatalistModel.ASSOC_QA_RESPONSIBLE);

                return qaListItemNodeRef;
            }
        }, false, true);

        return qaListItemNodeRef;
    }

	/**
	 * Creates a draft item in the site's "Actions" datalist with the SiteCompanyRep group as
	 * responsible. The container lookup, creation and association all run inside one new committed
	 * transaction.
	 */
	private NodeRef createContractorActionItem () {
		NodeRef actionChildNodeRef = transactionHelper.doInTransaction(new RetryingTransactionCallback<NodeRef>() {
			@Override
			public NodeRef execute() throws Throwable {
				// Fetch the correct datalist for the correct site!
				if (!_siteService.hasContainer(site.getShortName(), "dataLists")) {
					Assert.fail("Datalist container gone missing!");
				}
				NodeRef datalistContainer = _siteService.getContainer(site.getShortName(), "dataLists");
				NodeRef actionList = projectService.getDataListByName(datalistContainer, "Actions");

				PropertyMap properties = new PropertyMap();
				// Review status comes from the datalist issue status enum, unlike the HSE item,
				// which uses the HSE review status enum.
				properties.put(LyseModel.PROP_GENERIC_ACTION_REVIEW_STATUS, LyseDatalistModel.IssueStatus.DRAFT.getValue());
				properties.put(LyseModel.PROP_GENERIC_ACTION_HEADING, "My first action");
				properties.put(LyseModel.PROP_GENERIC_ACTION_DESCRIPTION, "My first action description!");
				properties.put(LyseModel.PROP_GENERIC_ACTION_DUE_DATE, new Date());
				ChildAssociationRef actionChildNodeRef = null;
				try {
					 actionChildNodeRef = _nodeService.createNode(actionList, ContentModel.ASSOC_CONTAINS,
						    QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_GENERIC_ACTION_LIST, properties);
				 	// The group node is looked up fresh from the site role group name instead of a
				 	// field set in setUp.
				 	_nodeService.createAssociation(actionChildNodeRef.getChildRef(),  _authorityService.getAuthorityNodeRef(_siteService.getSiteRoleGroup(site.getShortName(), "SiteCompanyRep")), LyseDatalistModel.ASSOC_RESPONSIBLE_GROUPS);
				} 
				catch (Throwable t) {
					t.printStackTrace();
				}
				return actionChildNodeRef.getChildRef();
			}
		}, false, true);

		return actionChildNodeRef;
	}


	/**
	 * Runs as the company rep: creates a QA item, attaches a new document, runs both feed jobs and
	 * expects the rep's feed to hold the attachment entry for the QA list.
	 */
	@Test
	public void attachmentOnlyCreatesOneActivity() throws Exception {
		AuthenticationUtil.setFullyAuthenticatedUser(companyRepUser);
		final NodeRef ref = createQAListItem();
		transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>() {

			@Override
			public Void execute() throws Throwable {
				// The attachment is a plain content node in the site's documentLibrary; linking it
				// through the attachments association in the next line is what the test expects to
				// produce the activity.
				NodeRef attachment = _nodeService.createNode(_siteService.getContainer(site.getShortName(), "documentLibrary"), ContentModel.ASSOC_CONTAINS, QName.createQName("assoc" + GUID.generate()), ContentModel.TYPE_CONTENT).getChildRef();
				_nodeService.createAssociation(ref, attachment, LyseDatalistModel.ASSOC_ATTACHMENTS);
				return null;
			}
		}, false, true);
		// Post lookup processes the posted activities first, then the feed generator builds user
		// feeds from them; calling both here avoids waiting for their scheduled runs.
		postLookup.execute();
		feedGenerator.execute();
		transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>() {

			@Override
			public Void execute() throws Throwable {

				// Exactly two entries are expected in this user's feed for the site; the loop
				// below requires the attachment entry to be one of them.
				Assert.assertEquals(2L, activityService.getUserFeedEntries(companyRepUser, site.getShortName()).size());
				boolean d = false;
				for (String s : activityService.getUserFeedEntries(companyRepUser, site.getShortName())) {
					log.error(s);
					// The custom0 field is matched with backslash-escaped quotes because it sits
					// inside a string-valued part of the entry JSON, while activityType is matched
					// as a top-level field.
					if (s.contains("\"activityType\":\"no.quanolia.attachment.created\"") && s.contains("\\\"custom0\\\":\\\"Quality Activities\\\"")) {
						d = true;
					}
				}
				if (!d) {
					Assert.fail("Didn't find activity with type attachment created");
				}
				return null;
			}
		}, false, true);
	}
	
	@Test
	public void deleteCreatesOnlyOneActivity() throws Exception {
		// Runs as the contractor rep, whose group is responsible for the QA item.
		AuthenticationUtil.setFullyAuthenticatedUser(contractorRepUser);
		final NodeRef ref = createQAListItem();
		transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>() {

			@Override
			public Void execute() throws Throwable {
				// Throwing ConcurrencyFailureException makes the retrying helper run the callback
				// again, so the work waits until the site node is visible.
				if (!_nodeService.exists(site.getNodeRef())) {
					throw new ConcurrencyFailureException("Site not yet exists. Try again");
				}
				NodeRef attachment = _nodeService.createNode(_siteService.getContainer(site.getShortName(), "documentLibrary"), ContentModel.ASSOC_CONTAINS, QName.createQName("assoc" + GUID.generate()), ContentModel.TYPE_CONTENT).getChildRef();
				_nodeService.createAssociation(ref, attachment, LyseDatalistModel.ASSOC_ATTACHMENTS);
				// Link and unlink happen in the same transaction; the test then expects a deleted
				// entry in the feed, and checks no entry count.
				_nodeService.removeAssociation(ref, attachment, LyseDatalistModel.ASSOC_ATTACHMENTS);
				return null;
			}
		}, false, true);
		postLookup.execute();
		feedGenerator.execute();
		transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>() {

			@Override
			public Void execute() throws Throwable {
				boolean d = false;
				for (String s : activityService.getUserFeedEntries(contractorRepUser, site.getShortName())) {
					log.error(s);
					if (s.contains("\"activityType\":\"no.quanolia.attachment.deleted\"")) {
						d = true;
					}
				}
				if (!d) {
					Assert.fail("Didn't find activity with type attachment created");
				}
				return null;
			}
		}, false, true);
	}
	
	/**
	 * Same flow as the QA test but on an action item whose responsible group is SiteCompanyRep,
	 * read from the contractor rep's feed.
	 */
	@Test
	public void attachmentCreatesActivity() throws Exception {
		AuthenticationUtil.setFullyAuthenticatedUser(contractorRepUser);
		final NodeRef ref = createContractorActionItem();
		transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>() {

			@Override
			public Void execute() throws Throwable {
				NodeRef attachment = _nodeService.createNode(_siteService.getContainer(site.getShortName(), "documentLibrary"), ContentModel.ASSOC_CONTAINS, QName.createQName("assoc" + GUID.generate()), ContentModel.TYPE_CONTENT).getChildRef();
				_nodeService.createAssociation(ref, attachment, LyseDatalistModel.ASSOC_ATTACHMENTS);
				return null;
			}
		}, false, true);
		postLookup.execute();
		feedGenerator.execute();
		transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>() {

			@Override
			public Void execute() throws Throwable {

				// Two entries expected in total; one must be the attachment created entry.
				Assert.assertEquals(2L, activityService.getUserFeedEntries(contractorRepUser, site.getShortName()).size());
				boolean d = false;
				for (String s : activityService.getUserFeedEntries(contractorRepUser, site.getShortName())) {
					log.error(s);
					if (s.contains("\"activityType\":\"no.quanolia.attachment.created\"")) {
						d = true;
					}
				}
				if (!d) {
					Assert.fail("Didn't find activity with type attachment created");
				}
				return null;
			}
		}, false, true);
	}
	
	/**
	 * Splits the steps into three commits: create the document, link it to the action item, then
	 * unlink it, so each change is seen in its own transaction.
	 */
	@Test
	public void deleteAttachmentCreatesActivity() throws Exception {
		AuthenticationUtil.setFullyAuthenticatedUser(contractorRepUser);
		final NodeRef ref = createContractorActionItem();
		final NodeRef attachment = transactionHelper.doInTransaction(new RetryingTransactionCallback<NodeRef>() {

			@Override
			public NodeRef execute() throws Throwable {
				return _nodeService.createNode(_siteService.getContainer(site.getShortName(), "documentLibrary"), ContentModel.ASSOC_CONTAINS, QName.createQName("assoc" + GUID.generate()), ContentModel.TYPE_CONTENT).getChildRef();
			};
		}, false, true);
		transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>() {

			@Override
			public Void execute() throws Throwable {
				_nodeService.createAssociation(ref, attachment, LyseDatalistModel.ASSOC_ATTACHMENTS);
				return null;
			}
		}, false, true);
		// Uses the one-argument form, which is read-write without forcing a new transaction.
		transactionHelper.doInTransaction(new RetryingTransactionCallback<Object>() {

			@Override
			public Object execute() throws Throwable {
				_nodeService.removeAssociation(ref, attachment, LyseDatalistModel.ASSOC_ATTACHMENTS);
				return null;
			}
		});

		postLookup.execute();
		feedGenerator.execute();
		transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>() {

			@Override
			public Void execute() throws Throwable {
				boolean d = false;
				// An entry of this type is never counted, even when it also contains one of the
				// attachment types.
				String ignoreValue = "\"activityType\":\"no.quanolia.datalist.action-added\"";
				for (String s : activityService.getUserFeedEntries(contractorRepUser, site.getShortName())) {
					log.error(s);
					// This check passes on a created or deleted attachment entry; the action-added
					// entry does not count.
					if (!s.contains(ignoreValue)
							&& (s.contains("\"activityType\":\"no.quanolia.attachment.created\"")
							|| s.contains("\"activityType\":\"no.quanolia.attachment.deleted\""))) {
						d = true;
					}
				}

				if (!d) {
					Assert.fail("Didn't find activity with type attachment created");
				}
				return null;
			}
		}, false, true);
	}
	
	@Test
	public void hseActivityTest() throws Exception {
		// Works on hseSite: the action item and the attachment both live there, and the feed is
		// read for that site.
		AuthenticationUtil.setFullyAuthenticatedUser(contractorRepUser);
		final NodeRef ref = createActionListItem(LyseModel.HseActionPurpose.ACTION);
		transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>() {

			@Override
			public Void execute() throws Throwable {
				NodeRef attachment = _nodeService.createNode(_siteService.getContainer(hseSite.getShortName(), "documentLibrary"), ContentModel.ASSOC_CONTAINS, QName.createQName("assoc" + GUID.generate()), ContentModel.TYPE_CONTENT).getChildRef();
				_nodeService.createAssociation(ref, attachment, LyseDatalistModel.ASSOC_ATTACHMENTS);
				return null;
			}
		}, false, true);
		postLookup.execute();
		feedGenerator.execute();
		transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>() {

			@Override
			public Void execute() throws Throwable {
				// Two entries expected in the contractor rep's hseSite feed.
				Assert.assertEquals(2L, activityService.getUserFeedEntries(contractorRepUser, hseSite.getShortName()).size());
				boolean d = false;
				for (String s : activityService.getUserFeedEntries(contractorRepUser, hseSite.getShortName())) {
					if (s.contains("\"activityType\":\"no.quanolia.attachment.created\"")) {
						d = true;
					}
				}
				if (!d) {
					Assert.fail("Didn't find activity with type attachment created");
				}
				return null;
			}
		}, false, true);
	}
	
	/**
	 * Creates a draft action in hseSite's "Actions" list and links the SiteContractorRep group
	 * both as HSE responsible group and as relevant-for. It opens no transaction of its own and
	 * runs in the caller's context.
	 */
	private NodeRef createActionListItem(LyseModel.HseActionPurpose purpose) {
	    	
	    	// Fetch the correct datalist for the correct site!
	        if (!_siteService.hasContainer(hseSite.getShortName(), "dataLists")) {
	            Assert.fail("Datalist container gone missing!");
	        }
	        NodeRef datalistContainer = _siteService.getContainer(hseSite.getShortName(), "dataLists");
	        NodeRef actionList = projectService.getDataListByName(datalistContainer, "Actions"); 
	        
	        // 3: Create the datalist item.
	        PropertyMap properties = new PropertyMap();
	        properties.put(LyseModel.PROP_GENERIC_ACTION_REVIEW_STATUS, LyseModel.HseActionReviewStatus.DRAFT.getValue());
	        properties.put(LyseModel.PROP_GENERIC_ACTION_HEADING, "My first heading");
	        properties.put(LyseModel.PROP_GENERIC_ACTION_DESCRIPTION, "My first action description!");
	        // A fixed due date, built with Joda and converted to java.util.Date for the property
	        // map.
	        properties.put(LyseModel.PROP_GENERIC_ACTION_DUE_DATE, new DateTime(2014, 10, 21, 11, 00, 00, 000).toDate());

            NodeRef datalistItem = null;
            try {
                datalistItem = _nodeService.createNode(actionList, ContentModel.ASSOC_CONTAINS, QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_GENERIC_ACTION_LIST, properties).getChildRef();

                // 4: Make the contractor rep group responsible and relevant.
                _nodeService.createAssociation(datalistItem, _authorityService.getAuthorityNodeRef(_siteService.getSiteRoleGroup(hseSite.getShortName(), "SiteContractorRep")),
                        LyseModel.ASSOC_HSE_RESPONSIBLE_GROUP);

				// Same group node as the association above, linked a second time under the
				// relevant-for association.
				_nodeService.createAssociation(datalistItem, _authorityService.getAuthorityNodeRef(_siteService.getSiteRoleGroup(hseSite.getShortName(), "SiteContractorRep")),
						LyseModel.ASSOC_HSE_RELEVANT_FOR);
            }
            catch(Throwable t){
                t.printStackTrace();
                // Rethrowing a caught Throwable compiles without a throws clause because the try
                // body throws only unchecked exceptions, so the compiler rethrows them precisely.
                throw t;
            }
	        
	    	return datalistItem;
	}
}
