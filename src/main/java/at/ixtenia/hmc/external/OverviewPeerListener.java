package at.ixtenia.hmc.external;

// --------------------------------------------------------------------------------
// OverviewPeerListener - event listener for changes in overall peer data

class OverviewPeerListener implements NTPStatView.UpdateListener {
	final NTPStatView.OverviewPanel overviewPanel;

	OverviewPeerListener(NTPStatView.OverviewPanel panel) { overviewPanel = panel; }

	public void updated(NTPStatView source) {
		// Only the peer part of the overview is refreshed; the source view is ignored.
		overviewPanel.update_peer();
	}
}
