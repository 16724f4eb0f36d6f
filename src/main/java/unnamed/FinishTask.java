package unnamed;

/**
 * Runnable wrapper that gives the main window its content back, then refreshes its layout.
 */
class FinishTask implements Runnable
{
final StarReductionState panel;
final StarReductionPanel dialog;

FinishTask( StarReductionPanel pDialog, StarReductionState starReducerPanel  )
	{
	dialog = pDialog;
	panel = starReducerPanel;
	}

@Override
public void run()
	{
	dialog.detachFromView();
	MainWindow.refreshLayout();
	}
}
