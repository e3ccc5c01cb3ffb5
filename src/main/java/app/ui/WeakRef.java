/*
 * Pairs a weakly held object with an int index.
 */
package app.ui;

import java.lang.ref.WeakReference;

 public final class WeakRef { public final int index; public final WeakReference target; public WeakRef(WeakReference target, int index){ this.index=index; this.target=target; } }
