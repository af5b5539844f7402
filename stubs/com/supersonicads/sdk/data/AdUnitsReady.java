/* Stand-in for the Supersonic Ads SDK's rewarded video offer (com.supersonicads.sdk.data); the SDK gives its numbers as text. */
package com.supersonicads.sdk.data;

public class AdUnitsReady {
	private final String numOfAdUnits;
	private final String totalNumberCredits;
	private final String firstCampaignCredits;

	public AdUnitsReady(int numOfAdUnits, int totalNumberCredits, int firstCampaignCredits) {
		this.numOfAdUnits = String.valueOf(numOfAdUnits);
		this.totalNumberCredits = String.valueOf(totalNumberCredits);
		this.firstCampaignCredits = String.valueOf(firstCampaignCredits);
	}

	public String getNumOfAdUnits() {
		return numOfAdUnits;
	}

	public String getTotalNumberCredits() {
		return totalNumberCredits;
	}

	public String getFirstCampaignCredits() {
		return firstCampaignCredits;
	}
}
