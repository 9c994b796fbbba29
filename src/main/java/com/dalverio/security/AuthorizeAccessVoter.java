/*
 * A Spring Security voter that decides web requests using a table that maps each URL to a task,
 * and using the installed license. vote cuts each request URL after its first ".htm". getTaskID
 * maps that path to a task id through the "aclCache" Ehcache region or AuthorizeDAO.
 * isModuleLicensed then checks the task's module name against the feature list in
 * DalverioLicenseManager's license info. Both cache entries for a path are filled together on a
 * lookup miss, so the module check that follows getTaskID normally needs no DAO call. A mapped
 * path is granted only when its module is licensed and the principal's task list holds the task
 * id.
 */
package com.dalverio.security;

import de.schlichtherle.license.LicenseContentException;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.Authentication;
import org.springframework.security.ConfigAttribute;
import org.springframework.security.ConfigAttributeDefinition;
import org.springframework.security.intercept.web.FilterInvocation;
import org.springframework.security.vote.AccessDecisionVoter;

public class AuthorizeAccessVoter implements AccessDecisionVoter {
    /**
     * vote handles only config attributes equal to this value; any other attribute is skipped.
     */
    public static final String POSITION_ACL = "AUTH_DYNAMIC";
    public static final String POSITION_PREFIX = "P_";
    public static final String MODULE_PREFIX = "M_";
    public static final String APP_SUFFIX = ".htm";
    protected Log logger = LogFactory.getLog(AuthorizeAccessVoter.class);
    private AuthorizeDAO authorizeDao;
    /**
     * Holds two entries per stripped path: the path itself maps to a Long task id (-1 when no task
     * is mapped), and MODULE_PREFIX plus the path maps to the module name (empty when none).
     */
    private Cache cache;
    private DalverioLicenseManager licenseManager;

    public void setCacheManager(CacheManager cacheManager){
        this.cache = cacheManager.getCache("aclCache");
    }

    public void setAuthorizeDAO(AuthorizeDAO authorizeDao){
        this.authorizeDao = authorizeDao;
    }

    public DalverioLicenseManager getLicenseManager() {
        return licenseManager;
    }

    public void setLicenseManager(DalverioLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    public boolean supports(ConfigAttribute attribute){
        if ((attribute.getAttribute() != null) && (POSITION_ACL.equals(attribute.getAttribute())))
            return true;
        return false;
    }

    public boolean supports(Class clazz){
        return true;
    }

    public int vote(Authentication authentication, Object object, ConfigAttributeDefinition config){
        Iterator iter = config.getConfigAttributes().iterator();
        // Stays ABSTAIN for paths with no task; each supported attribute recomputes it, so the
        // last one decides.
        int result = ACCESS_ABSTAIN;
        while(iter.hasNext()) {
            ConfigAttribute attribute = (ConfigAttribute)iter.next();
            if (this.supports(attribute)){
                FilterInvocation fi = (FilterInvocation)object;
                String url = fi.getRequestUrl();
                // Example: "/orders/list.htm?id=5" keeps "/orders/list.htm"; a URL with no ".htm"
                // after index 0 is kept whole.
                int suffixIndex = url.indexOf(APP_SUFFIX);
                int endIndex = 0;
                if(suffixIndex > 0)
                    endIndex = suffixIndex + APP_SUFFIX.length();
                else
                    endIndex = url.length();

                String strippedURL = url.substring(0, endIndex);
                try {
                    logger.debug(strippedURL + "," );
                    long tid = getTaskID(strippedURL);
                    if (tid > -1){
                        // Set before the license check, so a LicenseContentException below leaves
                        // the request denied.
                        result = ACCESS_DENIED;

                        // Short-circuit: the user's tasks are read only when the module is
                        // licensed.
                        if(isModuleLicensed(strippedURL) && hasTask(authentication, tid))
                            result = ACCESS_GRANTED;
                    }
                } catch (LicenseContentException e) {
                    e.printStackTrace();
                }
            }

        }

        return result;
    }

    /**
     * The principal must be a DalverioUserDetails whose task list holds IAuthorizeTask elements. Ids
     * are compared by value.
     */
    private static boolean hasTask(Authentication authentication, long task){
        boolean contained = false;
        DalverioUserDetails userDetails = (DalverioUserDetails)authentication.getPrincipal();
        List tasks = userDetails.getTasks();
        for(Iterator it = tasks.iterator(); it.hasNext();){
            IAuthorizeTask tmpTask = (IAuthorizeTask)it.next();
            // Compares long values rather than Long references; the loop runs to the end even
            // after a match.
            if(tmpTask.getId().longValue() == task)
                contained = true;
        }
        return contained;
    }

    private long getTaskID(String requestPath){
        // -1 means no task is mapped, and it is cached like any other id, so unmapped paths are
        // also answered from the cache.
        long id = -1;
        String taskModuleName = "";
        long begin = System.currentTimeMillis();
        Element ele = cache.get(requestPath);
        if(ele != null)
            id = ((Long)ele.getObjectValue()).longValue();
        else{
            IAuthorizeTask tmpTask = authorizeDao.findTaskByRequestPath(requestPath);
            if(tmpTask != null){
                id = tmpTask.getId();
                taskModuleName = tmpTask.getModuleName();
            }
            cache.put(new Element(requestPath, new Long(id)));
            cache.put(new Element(MODULE_PREFIX + requestPath, taskModuleName));
        }
        long end = System.currentTimeMillis();
        logger.debug("getTaskID use: " + (end - begin) + "msec.");
        return id;
    }

    // The license manager may fail re-verifying the license while reading its info.
    private boolean isModuleLicensed(String requestPath) throws LicenseContentException {
        boolean isLicensed = false;
        String taskModuleName = "";
        // Normally filled by getTaskID earlier in the same vote; the DAO fallback covers a missing
        // entry.
        Element ele = cache.get(MODULE_PREFIX + requestPath);
        if(ele != null)
            taskModuleName = (String)ele.getObjectValue();
        else{
            IAuthorizeTask tmpTask = authorizeDao.findTaskByRequestPath(requestPath);
            if(tmpTask != null){
                taskModuleName = tmpTask.getModuleName();
            }
            cache.put(new Element(MODULE_PREFIX + requestPath, taskModuleName));
        }



        Properties keys = licenseManager.getLicenseInfo();
        // No license installed: no module is licensed.
        if(keys == null)
            return false;
        String featureKeyVal = (String) keys.get(DalverioLicense.FEATURE_KEY);
        // FEATURE_KEY holds colon-separated module names that are trimmed before comparing, so
        // "sales: stock" licenses a task whose module is "stock".
        StringTokenizer tk = new StringTokenizer(featureKeyVal, ":");
        while(tk.hasMoreTokens()) {
            String key = tk.nextToken().trim();
            if(key.equals(taskModuleName.trim()))
                isLicensed = true;
        }

        return isLicensed;
    }

}
