/*
 * Pairs a MatchWordLevelMax with a ShareModel; both start as fresh instances, so getters return
 * non-null objects unless a setter was handed null.
 */
package com.talneza.molishuwu.model;

public class MatchWordPracticeFinish {
	private MatchWordLevelMax maxModel = new MatchWordLevelMax();
	private ShareModel shareModel = new ShareModel();

	public MatchWordLevelMax getMaxModel() {
		return maxModel;
	}

	public void setMaxModel(MatchWordLevelMax maxModel) {
		this.maxModel = maxModel;
	}

	public ShareModel getShareModel() {
		return shareModel;
	}

	public void setShareModel(ShareModel shareModel) {
		this.shareModel = shareModel;
	}

}
