/*
 * Imports Microsoft users for a tenant, either on a midnight daily schedule or when run on demand,
 * and reports progress to the scheduler. The injected user database performs the import and calls
 * back into an anonymous feedback object. That object turns each event into a localized progress
 * message and advances a running count.
 */
package com.elvevik.plugins.users.microsoft;

import com.elvevik.api.scheduler.ScheduledTask;
import com.elvevik.api.scheduler.ScheduledTaskConfig;
import com.elvevik.api.scheduler.TenantTask;
import com.elvevik.api.scheduler.TenantTaskConfig;
import com.elvevik.api.user.User;
import com.elvevik.api.user.UserImportService;
import com.sshtools.gardensched.Affinity;
import com.sshtools.gardensched.TaskConfig;
import com.sshtools.gardensched.TaskContext;
import com.sshtools.gardensched.TaskProgress;

import java.time.Instant;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@TaskConfig(affinity = Affinity.ANY, bundle = "microsoftUsersConfiguration", key = "importMicrosoftUsersJob")
@ScheduledTaskConfig("0 0 0 * * *")
@TenantTaskConfig(allowTenantRunNow = true, allowRunNow = true)
public class ImportMicrosoftUsersJob implements TenantTask, ScheduledTask {

	private static final long serialVersionUID = 2491889466446860428L;

	@Autowired
	private MicrosoftUserDatabase microsoftDatabase;
	
	public void execute() throws Exception {

		// The progress handle comes from the task context that is current when execute runs, and
		// every callback below writes through it.
		TaskProgress prg = TaskContext.get().progress();
		
		prg.message("microsoftUser", "startingImport.text");
		microsoftDatabase.importUsers(Instant.now(), new UserImportService.ImportFeedback() {
			
			// Only updated and imported users advance this count, so deletions show a message but
			// leave progress unchanged.
			long count = 0;

			@Override
			public void userUpdated(User user) {
				prg.message("microsoftUser", "updatedUser.text", user.getUsername());
				prg.progress(++count);
				
			}

			@Override
			public void userImported(User user) {
				prg.message("microsoftUser", "importedUser.text", user.getUsername());
				prg.progress(++count);
				
			}

			public void userDeleted(User user) {
				prg.message("microsoftUser", "deletedUser.text", user.getUsername());
				
			}

			public void progress(String bundle, String key, String... args) {
				prg.message(bundle, key, args);
			}
			
			@Override
			public void importCount(long count) {
				// The total reported here sets the scale that the running count is measured
				// against.
				prg.start(count);
			}

			public void progress(String m) {
				prg.message(m);
			}
		});
		
	}

}
