/*
 * Lets other code reach the open ExplainDialogFragment through the screen that hosts it.
 */
package explain;

/**
 * A screen that opens an ExplainDialogFragment and hands the open one out.
 */
public interface ExplainHost {
	ExplainDialogFragment getExplainDialog();
}
