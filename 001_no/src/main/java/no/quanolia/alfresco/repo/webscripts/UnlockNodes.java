/*
 * Unlocks every node named in the request through the lock service, then returns the default
 * declarative model. It reuses the lock-nodes web script's request parsing, so both endpoints
 * accept the same item list.
 */
package no.quanolia.alfresco.repo.webscripts;

import java.util.Map;

import no.quanolia.alfresco.repo.service.LyseLockService;

import org.alfresco.service.cmr.repository.NodeRef;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;

public class UnlockNodes extends DeclarativeWebScript {
	
	private Logger log = Logger.getLogger(UnlockNodes.class);
	/**
	 * Injected by bean name. Only its getItems parsing is used here; the unlocking itself goes
	 * through the lock service supplied by setLockService.
	 */
	@Autowired
	@Qualifier("webscript.no.lyse.alfresco.repo.lock.lock-nodes.post")
	LockNodes lockNodes;
	private LyseLockService lockService;
	
	@Override
	protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {
		for (NodeRef nodeRef : lockNodes.getItems(req))	{
			lockService.unlock(nodeRef);
		}
		
		return super.executeImpl(req, status, cache);
	}
	
	public void setLockService(LyseLockService lockService) {
		this.lockService = lockService;
	}
}
