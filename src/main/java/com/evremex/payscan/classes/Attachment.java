/*
 * Models one attachment as a mutable holder of file metadata, a content string, type details, an
 * error message and list-display state (selection and a Common.ListItemState), and lets Android
 * pass it between components through Parcelable. getThumbnail reads the image at the stored file
 * path in two decode passes and then scales the result. writeToParcel and the Parcel constructor
 * form a pair that must write and read the same fourteen fields in the same order and with
 * matching types.
 */
package com.evremex.payscan.classes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import com.evremex.payscan.util.Common;

import java.util.Calendar;

public class Attachment implements Parcelable {

    private int        mId = 0;
    private double     mFileSize = 0;
    private String     mFileData = "";
    /**
     * Starts as null rather than a Calendar; it goes through writeSerializable, so a caller
     * reading it back after parcelling must allow for null.
     */
    private Calendar   mFileDate = null;
    private String     mDescription = "";
    private int        mAttachmentTypeId = 0;
    private String     mAttachmentTypeCode = "";
    private String     mAttachmentTypeDescription = "";
    private String     mErrorMessage = "";    
    private String     mFileName = "";
    private String     mFilePath = "";
    private boolean    mIsSecure = false;
    private boolean    mIsSelected = false;
    /**
     * writeToParcel calls name() on this value, so it must be non-null whenever the object is
     * parcelled; setListItemState does not check its argument.
     */
    private Common.ListItemState  mItemState = Common.ListItemState.DEFAULT;

    public Attachment() {
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public double getFileSize() {
        return mFileSize;
    }

    public void setFileSize(double size) {
        mFileSize = size;
    }

    public String getFileData() {
        return mFileData;
    }

    public void setFileData(String base64encoded) {
        mFileData = base64encoded;
    }

    public Calendar getFileDate() {
        return mFileDate;
    }

    public void setFileDate(Calendar date) {
        mFileDate = date;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public int getAttachmentTypeId() {
        return mAttachmentTypeId;
    }

    public void setAttachmentTypeId(int id) {
        mAttachmentTypeId = id;
    }

    public String getAttachmentTypeCode() {
        return mAttachmentTypeCode;
    }

    public void setAttachmentTypeCode(String code) {
        mAttachmentTypeCode = code;
    }

    public String getAttachmentTypeDescription() {
        return mAttachmentTypeDescription;
    }

    public void setAttachmentTypeDescription(String description) {
        mAttachmentTypeDescription = description;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public void setErrorMessage(String errorMessage){
        mErrorMessage = errorMessage;
    }

    public void setFilePath(String path) {
        mFilePath = path;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    public boolean isSecure() {
        return mIsSecure;
    }

    public void setIsSecure(boolean isSecure) {
        mIsSecure = isSecure;
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    public void setSelected(boolean isSelected) {
        mIsSelected = isSelected;
    }

    /**
     * Returns a bitmap whose shorter side is the smaller of sizeInPixels and the decoded image's
     * shorter side, so it never enlarges. It returns null for a null path and for any failure,
     * including an unreadable file.
     */
    public Bitmap getThumbnail(int sizeInPixels) {
        Bitmap scaledBitmap = null;
        int dstWidth, dstHeight;
        boolean isLandscape;
        double ratio;
        
        try {
            // An empty or missing path is not caught here; decodeFile then yields no bitmap and
            // the getWidth call below throws into the catch.
            if (mFilePath == null) return null;
            
            // Get real image size
            BitmapFactory.Options realImageOptions = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeFile allocates no pixels and only fills outWidth
            // and outHeight in the options, which Common.calculateInSampleSize then receives.
            realImageOptions.inJustDecodeBounds = true; // Only load the real image's header
            BitmapFactory.decodeFile(mFilePath,realImageOptions);
            
            // Load the bitmap with inSampleSize set, for preventing OutOfMemoryExceptions
            realImageOptions.inSampleSize = Common.calculateInSampleSize(realImageOptions, sizeInPixels, sizeInPixels);
            // Decode the bitmap with inSampleSize set
            realImageOptions.inJustDecodeBounds = false;
            // The reset of inJustDecodeBounds just above makes this pass return pixels; left true,
            // this call would return no bitmap and the code would end in the catch.
            Bitmap realBitmap = BitmapFactory.decodeFile(mFilePath, realImageOptions);

            // Scale so the shorter side is at most sizeInPixels, keeping the aspect ratio
            isLandscape = realBitmap.getWidth() > realBitmap.getHeight();
            
            // Example: a 1600x1200 decode with sizeInPixels 200 is landscape, so dstHeight = 200,
            // ratio = 1.333 and dstWidth = (int)266.67 = 266. A square image takes the else branch
            // with ratio 1, giving equal sides.
            if (isLandscape) {
                dstHeight = Math.min(sizeInPixels, realBitmap.getHeight());
                ratio = realBitmap.getWidth()/(double)realBitmap.getHeight();
                dstWidth = (int)(dstHeight*ratio);
            } else {
                dstWidth = Math.min(sizeInPixels, realBitmap.getWidth());
                ratio = realBitmap.getHeight()/(double)realBitmap.getWidth();
                dstHeight = (int)(dstWidth*ratio);
            }
            // The false filter flag scales without bilinear filtering.
            scaledBitmap = Bitmap.createScaledBitmap(realBitmap, dstWidth, dstHeight, false);
        } catch(Exception e) {
            // Any exception is swallowed and reported to the caller only as a null return.
            scaledBitmap = null;
        }
        return scaledBitmap;
    }
    
    public void setListItemState(Common.ListItemState itemState) {
        mItemState = itemState;
    }

    public Common.ListItemState getListItemState() {
        return mItemState;
    }
    
    /**
     * Android rebuilds instances through this field; createFromParcel delegates to the Parcel
     * constructor, so field order is defined in one place.
     */
    public static final Parcelable.Creator<Attachment> CREATOR = new Parcelable.Creator<Attachment>() {
        
        @Override
        public Attachment createFromParcel(Parcel source) {
            
            return new Attachment(source);
        }
        
        @Override
        public Attachment[] newArray(int size) {
            
            return new Attachment[size];
        }
    };

    /**
     * Zero means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        
        return 0;
    }

    /**
     * Write order here is the wire format; a new field must be added at the same position in the
     * Parcel constructor or every later read is misaligned.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeInt(mId);
        dest.writeDouble(mFileSize);
        dest.writeString(mFileData);
        dest.writeSerializable(mFileDate);
        dest.writeString(mDescription);
        dest.writeInt(mAttachmentTypeId);
        dest.writeString(mAttachmentTypeCode);
        dest.writeString(mAttachmentTypeDescription);
        dest.writeString(mErrorMessage);
        dest.writeString(mFilePath);                
        dest.writeString(mFileName);
        // Booleans travel as the strings "true" and "false" and are turned back by
        // Boolean.parseBoolean, which gives false for any other text.
        dest.writeString(Boolean.toString(mIsSecure));
        dest.writeString(Boolean.toString(mIsSelected));        
        // The enum travels by name; renaming a constant breaks reading of a parcel written with
        // the old name.
        dest.writeString(mItemState.name());
    }
    
    /**
     * Reads in exactly the order writeToParcel writes, including mFilePath before mFileName.
     */
    public Attachment(Parcel src) {
        
        mId = src.readInt();
        mFileSize = src.readDouble();
        mFileData = src.readString();
        mFileDate = (Calendar) src.readSerializable();
        mDescription = src.readString();
        mAttachmentTypeId = src.readInt();
        mAttachmentTypeCode = src.readString();
        mAttachmentTypeDescription = src.readString();
        mErrorMessage = src.readString();
        mFilePath = src.readString();
        mFileName = src.readString();
        mIsSecure = Boolean.parseBoolean(src.readString());
        mIsSelected = Boolean.parseBoolean(src.readString());        
        // Enum.valueOf throws if the name is not a constant of Common.ListItemState, so a
        // misaligned parcel fails here rather than silently.
        mItemState = Enum.valueOf(Common.ListItemState.class, src.readString());
    }    
}
