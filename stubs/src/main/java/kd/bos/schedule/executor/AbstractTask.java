// Stand-in for the platform's scheduled task base; the host runs execute for a task class.
package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.metadata.Metadata;

public abstract class AbstractTask {

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    /** Host side: the scheduler runs the task class of a schedule (metadata) once, in the current request context. */
    public static void run(String scheduleKey) {
        String taskClassName = Metadata.find("schedule", scheduleKey).get(0)[2];
        Metadata.<AbstractTask>newPlugin(taskClassName).execute(RequestContext.get(), new HashMap<>());
    }
}
