/*
 * Runs the access voter from a Spring context outside any web request, as a command-line check of
 * which URLs a fixed user may open. The static Task records and TaskDAO supply the path-to-task
 * mapping, and TaskUser carries the tasks the user holds. main builds an authentication from that
 * user and asks the context's voter bean about each URL argument in turn. The licence path must be
 * set as a system property before the context is created.
 */
package example;

import com.dalverio.security.AuthorizeAccessVoter;
import com.dalverio.security.AuthorizeDAO;
import com.dalverio.security.DalverioUserDetails;
import com.dalverio.security.IAuthorizeTask;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.security.Authentication;
import org.springframework.security.ConfigAttributeDefinition;
import org.springframework.security.GrantedAuthority;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;
import org.springframework.security.userdetails.User;
import org.springframework.security.util.FilterInvocationUtils;
import org.springframework.security.vote.AccessDecisionVoter;

/**
 * A calling application: loads example/context.xml with the licence file given first, then votes
 * for a user holding task 1 (module "crm") on each URL given after it.
 */
public class ExampleMain {

    /**
     * Minimal task record: an id and a module name with no sub-module.
     */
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

    /**
     * The same instances go into TaskDAO and into the TaskUser built in main, so a held task and a
     * mapped task are one object.
     */
    static final Task CRM_LIST = new Task(1, "crm");
    static final Task HR_EDIT = new Task(2, "hr");

    /** Maps /crm/list.htm to task 1 and /hr/edit.htm to task 2, and nothing else. */
    public static class TaskDAO implements AuthorizeDAO {
        private final Map<String, IAuthorizeTask> tasks = new HashMap<String, IAuthorizeTask>();

        public TaskDAO() {
            tasks.put("/crm/list.htm", CRM_LIST);
            tasks.put("/hr/edit.htm", HR_EDIT);
        }

        /**
         * Exact string lookup: any path not put in the constructor, including a mapped path with a
         * query string appended, yields null.
         */
        public IAuthorizeTask findTaskByRequestPath(String requestPath) {
            return tasks.get(requestPath);
        }
    }

    /**
     * User named "user" with password "secret", enabled and with no granted authorities; its tasks
     * are a fixed-size list of the constructor arguments.
     */
    static class TaskUser extends User implements DalverioUserDetails {
        private final List tasks;

        TaskUser(IAuthorizeTask... tasks) {
            super("user", "secret", true, new GrantedAuthority[0]);
            this.tasks = Arrays.asList(tasks);
        }

        public List getTasks() { return tasks; }
    }

    public static void main(String[] args) {
        // Exits with status 2 when no licence file is given; with only the licence file, the
        // context is still loaded but nothing is voted on.
        if (args.length < 1) {
            System.err.println("usage: example/run LICENCE_FILE URL...");
            System.exit(2);
        }
        // A relative argument is resolved against the working directory, so the property always
        // holds a full path.
        System.setProperty("licence.file", new File(args[0]).getAbsolutePath());
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("example/context.xml");
        try {
            AccessDecisionVoter voter = (AccessDecisionVoter) context.getBean("voter");
            Authentication authentication = new UsernamePasswordAuthenticationToken(new TaskUser(CRM_LIST), null);
            // POSITION_ACL is the attribute under which the voter decides; the voter test shows
            // that any other attribute gets an abstain.
            ConfigAttributeDefinition config = new ConfigAttributeDefinition(AuthorizeAccessVoter.POSITION_ACL);
            for (int i = 1; i < args.length; i++) {
                int vote = voter.vote(authentication, FilterInvocationUtils.create(args[i]), config);
                // Any result other than granted or denied is printed as ABSTAIN.
                System.out.println(args[i] + " -> " + (vote == AccessDecisionVoter.ACCESS_GRANTED ? "GRANTED"
                        : vote == AccessDecisionVoter.ACCESS_DENIED ? "DENIED" : "ABSTAIN"));
            }
        } finally {
            // Closing in finally shuts the context down even when the bean lookup or a vote
            // throws.
            context.close();
        }
    }
}
