// Stand-in for library code merged into the app that no job of the app reaches: the members called.
package k2;

import android.print.PrintJob;

public abstract class h_2 {
    public PrintJob c;
    public h_2 b;

    public abstract void t(h_2 task, boolean completed, String error);
}
