// Stand-in for the UC game SDK (cn.uc.gamesdk.info): two feature flags, kept only.
package cn.uc.gamesdk.info;

public class FeatureSwitch {
	private boolean mFirst;
	private boolean mSecond;

	public FeatureSwitch(boolean first, boolean second) {
		mFirst = first;
		mSecond = second;
	}
}
