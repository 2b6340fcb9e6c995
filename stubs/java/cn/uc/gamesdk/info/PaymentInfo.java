// Stand-in for the UC game SDK (cn.uc.gamesdk.info): what pay is asked to charge.
package cn.uc.gamesdk.info;

/**
 * Keeps the charge's fields; only custom info and amount read back.
 */
public class PaymentInfo {
	private boolean mAllowContinuousPay;
	private String mCustomInfo;
	private String mRoleId;
	private String mRoleName;
	private float mAmount;

	public void setAllowContinuousPay(boolean allow) {
		mAllowContinuousPay = allow;
	}

	public void setCustomInfo(String customInfo) {
		mCustomInfo = customInfo;
	}

	public String getCustomInfo() {
		return mCustomInfo;
	}

	public void setRoleId(String roleId) {
		mRoleId = roleId;
	}

	public void setRoleName(String roleName) {
		mRoleName = roleName;
	}

	public void setAmount(float amount) {
		mAmount = amount;
	}

	public float getAmount() {
		return mAmount;
	}
}
