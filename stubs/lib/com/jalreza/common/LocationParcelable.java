// Stand-in for the ad SDK's com.jalreza.common.LocationParcelable (not in this checkout): carries a
// Location in an Intent extra.
package com.jalreza.common;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

public class LocationParcelable implements Parcelable {
	private final Location location;

	public LocationParcelable(Location location) {
		this.location = location;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(location, flags);
	}
}
