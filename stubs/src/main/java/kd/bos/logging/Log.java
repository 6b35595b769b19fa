// Stand-in for the platform's logger: prints with {} placeholders filled.
package kd.bos.logging;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message, Object... args) {
        for (Object arg : args) {
            int at = message.indexOf("{}");
            if (at < 0) {
                break;
            }
            message = message.substring(0, at) + arg + message.substring(at + 2);
        }
        System.out.println("INFO  " + name + " - " + message);
    }

    public void error(Throwable e) {
        System.out.println("ERROR " + name + " - " + e);
    }
}
