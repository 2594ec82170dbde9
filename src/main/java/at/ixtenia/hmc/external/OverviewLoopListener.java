/*
 * Passes each loop-data update from an NTPStatView on to the overview panel, which refreshes its
 * loop display; the source argument is not used.
 */
package at.ixtenia.hmc.external;

//--------------------------------------------------------------------------------
//	OverviewLoopListener - event listener for changes in loop data

class OverviewLoopListener implements NTPStatView.UpdateListener {
	final NTPStatView.OverviewPanel overviewPanel;

	OverviewLoopListener(NTPStatView.OverviewPanel panel) { overviewPanel = panel; }

	public void updated(NTPStatView source) {
		overviewPanel.update_loop();
	}
}
