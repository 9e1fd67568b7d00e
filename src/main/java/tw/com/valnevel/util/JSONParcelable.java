/*
 * Makes the JSON wrapper Parcelable by writing the object as its JSON text and parsing that text
 * back when reading. The static helpers wrap one JSONObject, or each object of a JSONArray.
 */
package tw.com.valnevel.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParcelable extends JSONObjectWrapper implements Parcelable{
	
	public JSONParcelable() {
		super(new JSONObject());
	}
	
	public JSONParcelable(JSONObject json) {
		super(json);
	}

	/**
	 * Any exception while reading, such as a null string or text that does not parse, gives a
	 * wrapper around null instead of being thrown.
	 */
	public static final Parcelable.Creator<JSONParcelable> CREATOR = new Parcelable.Creator<JSONParcelable>()
    {
		@Override
		public JSONParcelable createFromParcel(Parcel source) 
		{
			try{
				return new JSONParcelable(new JSONObject(source.readString()));
			} catch (Exception e){
				return new JSONParcelable(null);
			}
		}

		@Override
		public JSONParcelable[] newArray(int size) 
		{
			return new JSONParcelable[size];
		}
	};

	@Override
	public int describeContents() 
	{
		
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		// A wrapper around null writes a null string, which reads back as a wrapper around null.
		dest.writeString(mJSONObject!=null ? mJSONObject.toString() : null);
	}
	

	public static JSONParcelable toJSONParcelable(JSONObject obj){
		return new JSONParcelable(obj);
	}
	
	/**
	 * Returns null for a null array, and also null when any element is not a JSONObject, dropping
	 * the elements already read; an empty array gives an empty list.
	 */
	public static List<JSONParcelable> toJSONParcelableList(JSONArray jsonArray) {
		try {
			if (jsonArray!=null) {
	            List<JSONParcelable> list = new ArrayList<JSONParcelable>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    list.add(new JSONParcelable(obj));
                }
	            return list;
	        }
		} catch (JSONException e){
			e.printStackTrace();
		}
        return null;
    }
	
	
}
