/*
 * Tests AuthorizeAccessVoter against an in-memory path-to-task map, a real ehcache cache and a
 * licence manager built from a file that is no licence. setUp wires these into a fresh voter,
 * together with a user who holds the hr and fin tasks but not crm. Each test then installs
 * licensed modules through license and votes through the vote helpers. The DAO lambda logs every
 * path it is asked for, which lets asksDaoOncePerPath check how often the voter goes to the DAO.
 */
package com.dalverio.security;

import static org.junit.Assert.assertEquals;
import static org.springframework.security.vote.AccessDecisionVoter.ACCESS_ABSTAIN;
import static org.springframework.security.vote.AccessDecisionVoter.ACCESS_DENIED;
import static org.springframework.security.vote.AccessDecisionVoter.ACCESS_GRANTED;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.sf.ehcache.CacheManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.security.Authentication;
import org.springframework.security.ConfigAttributeDefinition;
import org.springframework.security.GrantedAuthority;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;
import org.springframework.security.userdetails.User;
import org.springframework.security.util.FilterInvocationUtils;

public class AuthorizeAccessVoterTest {

    static class Task implements IAuthorizeTask {
        private final Long id;
        private final String moduleName;

        Task(long id, String moduleName) {
            this.id = id;
            this.moduleName = moduleName;
        }

        public Long getId() { return id; }
        public String getModuleName() { return moduleName; }
        public String getSubModule() { return null; }
    }

    static class TaskUser extends User implements DalverioUserDetails {
        private final List tasks;

        TaskUser(IAuthorizeTask... tasks) {
            super("user", "secret", true, new GrantedAuthority[0]);
            this.tasks = Arrays.asList(tasks);
        }

        public List getTasks() { return tasks; }
    }

    /**
     * Paths map to tasks 1 to 3 in modules crm, hr and fin; unlisted paths map to null.
     */
    private final Map<String, IAuthorizeTask> tasksByPath = new HashMap<String, IAuthorizeTask>();
    /**
     * Every path the voter passes to the DAO, in call order, duplicates included.
     */
    private final List<String> askedPaths = new ArrayList<String>();
    private CacheManager cacheManager;
    private DalverioLicenseManager licenseManager;
    private AuthorizeAccessVoter voter;
    private Authentication authentication;

    @Before
    public void setUp() throws IOException {
        tasksByPath.put("/crm/list.htm", new Task(1, "crm"));
        tasksByPath.put("/hr/edit.htm", new Task(2, "hr"));
        tasksByPath.put("/fin/report.htm", new Task(3, "fin"));
        cacheManager = new CacheManager();
        // The voter gets a cache manager that already holds a cache named aclCache.
        cacheManager.addCache("aclCache");
        // Starts with no licence info, so until license is called no module counts as licensed
        // (see deniesHeldTaskWithoutLicence).
        licenseManager = LicenseManagerFactoryTest.managerFromNonLicenceFile();
        voter = new AuthorizeAccessVoter();
        voter.setCacheManager(cacheManager);
        voter.setAuthorizeDAO(path -> {
            askedPaths.add(path);
            return tasksByPath.get(path);
        });
        voter.setLicenseManager(licenseManager);
        // The user holds task 2 (hr) and task 3 (fin) but not task 1 (crm).
        TaskUser user = new TaskUser(tasksByPath.get("/hr/edit.htm"), tasksByPath.get("/fin/report.htm"));
        authentication = new UsernamePasswordAuthenticationToken(user, null);
    }

    @After
    public void tearDown() {
        // Shutting the manager down after each test keeps cached lookups from carrying into the
        // next test, which builds its own manager.
        cacheManager.shutdown();
    }

    /**
     * Replaces the manager's content properties with a single feature entry naming the licensed
     * modules.
     */
    private void license(String modules) {
        Properties info = new Properties();
        info.put(DalverioLicense.FEATURE_KEY, modules);
        licenseManager.setContentProperties(info);
    }

    private int vote(String url, String attribute) {
        return voter.vote(authentication, FilterInvocationUtils.create(url), new ConfigAttributeDefinition(attribute));
    }

    private int vote(String url) {
        return vote(url, AuthorizeAccessVoter.POSITION_ACL);
    }

    @Test
    public void grantsHeldTaskOfLicensedModuleByPath() {
        license("crm: hr");
        assertEquals(ACCESS_GRANTED, vote("/hr/edit.htm"));
        // The query string does not change the outcome: the vote depends on the path part only.
        assertEquals(ACCESS_GRANTED, vote("/hr/edit.htm?id=7"));
    }

    @Test
    public void deniesTaskNotHeldOrModuleNotLicensed() {
        license("crm: hr");
        // crm is licensed but task 1 is not held; fin's task 3 is held but fin is not licensed, so
        // both are denied.
        assertEquals(ACCESS_DENIED, vote("/crm/list.htm"));
        assertEquals(ACCESS_DENIED, vote("/fin/report.htm"));
    }

    @Test
    public void deniesHeldTaskWithoutLicence() {
        assertEquals(ACCESS_DENIED, vote("/hr/edit.htm"));
    }

    @Test
    public void abstainsOnUnmappedPathAndOtherAttribute() {
        license("crm: hr");
        // An unmapped path and an attribute other than POSITION_ACL both abstain rather than deny.
        assertEquals(ACCESS_ABSTAIN, vote("/other.htm"));
        assertEquals(ACCESS_ABSTAIN, vote("/hr/edit.htm", "ROLE_USER"));
    }

    @Test
    public void asksDaoOncePerPath() {
        license("crm: hr");
        vote("/hr/edit.htm");
        vote("/hr/edit.htm?id=7");
        vote("/other.htm");
        vote("/other.htm");
        // The request with a query string reused the entry for /hr/edit.htm, and the second
        // /other.htm reused the earlier miss, so null results are not asked for twice either.
        assertEquals(Arrays.asList("/hr/edit.htm", "/other.htm"), askedPaths);
    }
}
