// Stand-in internals: what the user sees (printed lines), the open forms, pending confirms and background work.
package standin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import kd.bos.context.RequestContext;

public final class Screen {
    static final List<String> OUT = new ArrayList<>();
    static final Deque<FormView> FORMS = new ArrayDeque<>();
    static final Deque<Object[]> CONFIRMS = new ArrayDeque<>();
    static final List<Runnable> BACKGROUND = new ArrayList<>();

    private Screen() {
    }

    public static void print(String line) {
        OUT.add(line);
    }

    /** Queues work that runs when the shell is told to wait. */
    public static void background(Runnable work) {
        BACKGROUND.add(work);
    }

    public static FormView top() {
        return FORMS.peek();
    }

    /** Clears the store, the forms, the locks and the context: a new session of the host. */
    public static void reset() {
        OUT.clear();
        FORMS.clear();
        CONFIRMS.clear();
        BACKGROUND.clear();
        Store.reset();
        Locks.reset();
        RequestContext.get().setCurrUserId(0L);
        RequestContext.get().setOrgId(0L);
    }
}
