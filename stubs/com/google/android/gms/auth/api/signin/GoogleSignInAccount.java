// Stand-in for Google sign-in's account (Google Play services is not served here): the player's
// id, name, email and picture. A caller playing the player makes one and hands it to the sign-in
// screen's result.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class GoogleSignInAccount implements Parcelable {
    private final String id;
    private final String displayName;
    private final String email;
    private final Uri photoUrl;

    /**
     * A public constructor found only in this stub; apps cannot build Play services' real
     * GoogleSignInAccount this way, and get accounts from sign-in instead.
     */
    public GoogleSignInAccount(String id, String displayName, String email, Uri photoUrl) {
        this.id = id;
        this.displayName = displayName;
        this.email = email;
        this.photoUrl = photoUrl;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(displayName);
        dest.writeString(email);
        dest.writeString(photoUrl == null ? null : photoUrl.toString());
    }

    public static final Creator<GoogleSignInAccount> CREATOR = new Creator<GoogleSignInAccount>() {
        @Override
        public GoogleSignInAccount createFromParcel(Parcel in) {
            String id = in.readString();
            String displayName = in.readString();
            String email = in.readString();
            String photoUrl = in.readString();
            return new GoogleSignInAccount(id, displayName, email, photoUrl == null ? null : Uri.parse(photoUrl));
        }

        @Override
        public GoogleSignInAccount[] newArray(int size) {
            return new GoogleSignInAccount[size];
        }
    };
}
