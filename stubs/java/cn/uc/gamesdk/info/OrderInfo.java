// Stand-in for the UC game SDK (cn.uc.gamesdk.info): the order that pay answers with.
package cn.uc.gamesdk.info;

public class OrderInfo {
	private String mCustomInfo;
	private float mAmount;

	public OrderInfo(String customInfo, float amount) {
		mCustomInfo = customInfo;
		mAmount = amount;
	}
}
