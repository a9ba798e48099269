package com.dalvevio.LovePics.PagerAdapter;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a post list: a post read from MESSAGES, or an ad entry of type "Adview".
 */
public class PostListNews implements Parcelable {
    public static final Creator<PostListNews> CREATOR = new Creator<PostListNews>() {
        @Override
        public PostListNews createFromParcel(Parcel in) {
            return new PostListNews(in);
        }

        @Override
        public PostListNews[] newArray(int size) {
            return new PostListNews[size];
        }
    };

    public String type;
    public String objectId;
    public String author;
    public String categoryId;
    public int important;
    public int isNew;
    public int ratingSum;
    public int ratingCount;

    /**
     * Reads the fields in the order writeToParcel writes them; an empty parcel gives an empty entry.
     */
    public PostListNews(Parcel in) {
        type = in.readString();
        objectId = in.readString();
        author = in.readString();
        categoryId = in.readString();
        important = in.readInt();
        isNew = in.readInt();
        ratingSum = in.readInt();
        ratingCount = in.readInt();
    }

    /**
     * Takes the values in the column order of the MESSAGES queries: FAV, IS_NEW, Stares,
     * UsersRate, objectId, AUTHER, MSG_CAT.
     */
    public void setListe(int important, int isNew, int ratingSum, int ratingCount, String objectId,
                         String author, String categoryId) {
        this.important = important;
        this.isNew = isNew;
        this.ratingSum = ratingSum;
        this.ratingCount = ratingCount;
        this.objectId = objectId;
        this.author = author;
        this.categoryId = categoryId;
    }

    public void setAdListe(String objectId) {
        type = "Adview";
        this.objectId = objectId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(objectId);
        dest.writeString(author);
        dest.writeString(categoryId);
        dest.writeInt(important);
        dest.writeInt(isNew);
        dest.writeInt(ratingSum);
        dest.writeInt(ratingCount);
    }
}
