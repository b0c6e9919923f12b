package uk.co.galnorio.thermalib.util;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Runs commands one at a time, in the order they were added. A SyncCommand is finished when
 * execute() returns; an AsyncCommand holds the queue until next() reports that its operation ended.
 */
public class CommandQueue {

    public enum Status {
        SUCCESS, FAILED
    }

    public interface SyncCommand {
        /**
         * @return true on success. For an AsyncCommand: true if the operation was started and its
         * end will be reported through next().
         */
        boolean execute();

        void reportStatus(Status status);
    }

    public interface AsyncCommand extends SyncCommand {
    }

    private final Queue<SyncCommand> commands = new LinkedList<>();
    private boolean waiting = false;
    private boolean running = false;

    public synchronized void add(SyncCommand command) {
        commands.add(command);
        run();
    }

    /**
     * Reports that the operation in progress has ended and starts the next command.
     */
    public synchronized void next() {
        waiting = false;
        run();
    }

    public synchronized void clear() {
        commands.clear();
        waiting = false;
    }

    private void run() {
        // A completion reported from inside execute() (or a command added there) only clears the
        // wait; the loop below carries on, so two commands never run at once.
        if (running) {
            return;
        }
        running = true;
        SyncCommand command;
        while (!waiting && (command = commands.poll()) != null) {
            waiting = command instanceof AsyncCommand;
            boolean ok = command.execute();
            if (!ok) {
                waiting = false;
            }
            command.reportStatus(ok ? Status.SUCCESS : Status.FAILED);
        }
        running = false;
    }
}
