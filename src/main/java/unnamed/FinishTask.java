package unnamed;

/**
 * Runnable wrapper that finishes the dialog, then refreshes the main window layout.
 */
class FinishTask implements Runnable
{
final StarReducerPanel panel;
final ReducerControlPanel dialog;

FinishTask( ReducerControlPanel pDialog, StarReducerPanel starReducerPanel  )
	{
	dialog = pDialog;
	panel = starReducerPanel;
	}

@Override
public void run()
	{
	dialog.finish();
	MainWindow.refreshLayout();
	}
}
