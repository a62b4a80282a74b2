/*
 * Holds one Wi-Fi access point entry (SSID, channel, security, signal strength). It is built
 * either by parsing a text record or by reading a Parcel. The Parcel constructor reads fields in
 * the same order writeToParcel writes them: ssid, security, channel, rssi.
 */
package com.draverio.sentinelconfig.dataModels;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class AccessPointData implements Parcelable {

    private String ssidName;
    private int channel;
    private int security;
    private int rssi;

    public AccessPointData() {
    }

    /**
     * Splits at the first "&Channel=" and takes everything before it as the SSID. For example,
     * "Home&Channel=6&a=3&b=-55" gives ssid "Home", channel 6, security 3 and rssi -55. The keys
     * after the channel are not checked; only position and the text after "=" count. Without
     * "&Channel=", indexOf returns -1 and substring throws.
     */
    public AccessPointData(String content) {
        int channelIndex = content.indexOf("&Channel=");

        ssidName = content.substring(0,channelIndex);
        Log.e("ssid", ssidName);
        //get attributes from the rest of data.
        String rest = content.substring(ssidName.length() + 1);

        //Channel,security, rssi
        String[] attributes = rest.split("&");

        String channelTemp = attributes[0];
        String securityTemp = attributes[1];
        String rssiTemp = attributes[2];


        channel = Integer.parseInt(channelTemp.split("=")[1]);
        security = Integer.parseInt(securityTemp.split("=")[1]);
        rssi = Integer.parseInt(rssiTemp.split("=")[1]);
    }

    public int getRssi() {

        return rssi;
    }

    /**
     * Must read in exactly the order writeToParcel writes; otherwise channel and security values
     * get swapped.
     */
    protected AccessPointData(Parcel in) {
        ssidName = in.readString();
        security = in.readInt();
        channel = in.readInt();
        rssi = in.readInt();
    }

    public static final Creator<AccessPointData> CREATOR = new Creator<AccessPointData>() {
        @Override
        public AccessPointData createFromParcel(Parcel in) {
            return new AccessPointData(in);
        }

        @Override
        public AccessPointData[] newArray(int size) {
            return new AccessPointData[size];
        }
    };

    public String getSsidName() {
        return ssidName;
    }

    public int getSecurity() {
        return security;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setSecurity(int security) {
        this.security = security;
    }

    public void setSsidName(String ssidName) {
        this.ssidName = ssidName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The order here is the wire contract with the Parcel constructor above.
        parcel.writeString(ssidName);
        parcel.writeInt(security);
        parcel.writeInt(channel);
        parcel.writeInt(rssi);
    }
}
