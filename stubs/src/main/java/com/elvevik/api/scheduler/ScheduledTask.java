// Stand-in for the platform that loads the plug-in.
package com.elvevik.api.scheduler;

import org.pf4j.ExtensionPoint;

/** A task that the platform schedules by its {@link ScheduledTaskConfig}. */
public interface ScheduledTask extends ExtensionPoint {
}
