/*
 * Holds charger search filters parsed from a comma-separated string and renders them in two ways.
 * toString gives a localized, comma-joined summary using the activity's string resources.
 * getAccessibilityValues and getAuthModes give lists of enum names. Parsing fills fields by
 * position, and positions that a short string lacks leave their fields unchanged.
 */
package com.miderex.emobility.ekwh.data;

import com.miderex.emobility.ekwh.MainActivity;
import com.miderex.emobility.ekwh.R;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class FilterCriteria
{
	private boolean onlyFree;
	private CurrentType currentType;
	private boolean couponActive;
	private String couponValue = "";
	private EnumSet<Accessibility> accessibility = EnumSet.noneOf(Accessibility.class); 
	private boolean cid;
	private boolean directPayment;
	private boolean freeOfCharge;
	/**
	 * Needed only by toString for label lookup.
	 */
	private final MainActivity mainActivity;
	
	public FilterCriteria(MainActivity mainActivity, String source)
	{
		this.mainActivity = mainActivity;
		parse(source);
	}
	
	/**
	 * Positions: 0 onlyFree, 1 current type, 3 coupon flag, 4 coupon text, 5 accessibility names
	 * split by ';', 6 cid, 7 direct payment, 8 free of charge; position 2 and any past 8 are
	 * ignored. Example: "true,DC" sets onlyFree and DC and leaves the rest as they were.
	 */
	public void parse(String source)
	{
		if(source != null)
		{
			String[] temp = source.split(",");
			for (int index = 0, size = temp.length; index < size; index++)
            {
				if(index == 0)
					onlyFree = Boolean.valueOf(temp[index]);
				if(index == 1)
				{
					try
					{
						currentType = CurrentType.valueOf(temp[index]);
					}catch(IllegalArgumentException iae)
					{
						// An unknown name clears the type instead of throwing.
						currentType = null;
					}
				}
				if(index == 3)
					couponActive = Boolean.valueOf(temp[index]);
				if(index == 4)
					couponValue = temp[index];
				if(index == 5)
				{
			        List<Accessibility> accessibilityList = new ArrayList<Accessibility>();
			        String[] access = temp[index].split(";");
			        for (String accessTemp : access) {
						try
						{
							accessibilityList.add(Accessibility.valueOf(accessTemp));
						}catch(Exception e){}
					}
			        // If no name is valid, the previous set is kept, not emptied.
			        if(!accessibilityList.isEmpty())
			        	accessibility = EnumSet.copyOf(accessibilityList);
				}
				if(index == 6)
					cid = Boolean.valueOf(temp[index]);
				if(index == 7)
					directPayment = Boolean.valueOf(temp[index]);
				if(index == 8)
					freeOfCharge = Boolean.valueOf(temp[index]);
            }
		}
	}

	public boolean isOnlyFree()
	{
		return onlyFree;
	}

	public CurrentType getCurrentType()
	{
		return currentType;
	}


	public boolean isCouponActive()
	{
		return couponActive;
	}

	public String getCouponValue()
	{
		return couponValue;
	}
	
	public EnumSet<Accessibility> getAccessibility()
	{
		return accessibility;
	}

	public boolean isCid()
	{
		return cid;
	}

	public boolean isFreeOfCharge()
	{
		return freeOfCharge;
	}

	public boolean isDirectPayment()
	{
		return directPayment;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("");
		
		if(currentType != null)
		{
			// The current type shows as its enum name, not a resource label.
			sb.append(",").append(currentType.name());
		}
		
		if(onlyFree)
		{
			sb.append(",").append(mainActivity.getString(R.string.FLR_LBL_FREE));
		}
		if(cid)
		{
			sb.append(",").append(mainActivity.getString(R.string.FLR_LBL_CONTRACT_ID));
		}
		if(directPayment)
		{
			sb.append(",").append(mainActivity.getString(R.string.CP_INFO_LBL_DIRECT_PAYMENT));
		}
		if(accessibility != null && !accessibility.isEmpty())
		{
			for (Accessibility item : accessibility)
            {
				sb.append(",").append(mainActivity.getString(item.getRes()));
            }
		}
		if(couponActive && couponValue != null && !couponValue.trim().isEmpty())
		{
			sb.append(",").append(couponValue);
		}
		if(freeOfCharge)
		{
			sb.append(",").append(mainActivity.getString(R.string.FILTER_FREE_OF_CHARGE));
		}
		
		String temp = sb.toString();
		// Every part starts with a comma, so dropping the first character joins them: AC plus
		// onlyFree gives "AC,<free label>".
		return temp.length() > 0 ? temp.substring(1) : ""; 
	}

	public String getAccessibilityValues()
	{
		String access = "";
		
		if(accessibility != null)
		{
			for (Accessibility item : accessibility)
			{
				access += item.name() + ",";
			}
			// Strips the final separator; an empty set returns an empty string.
			if(!access.isEmpty() && access.charAt(access.length() - 1) == ',')
			{
				access = access.substring(0, access.length() - 1);
			}
		}
		
		return access;
	}

	/**
	 * Example: cid and coupon set gives "CID,COUPON"; COUPON has no trailing comma, so only the
	 * other cases need trimming.
	 */
	public String getAuthModes()
	{
		String authModes = "";
		
		if(isCid())
			authModes += "CID,";
		if(isDirectPayment())
			authModes +="DIRECT_PAYMENT,";
		if(isFreeOfCharge())
			authModes +="NO_AUTH,";
		if(isCouponActive())
			authModes +="COUPON";
		
		if(authModes.endsWith(","))
			authModes = authModes.substring(0, authModes.length() - 1);
		
		return authModes;
	}
	
	public enum Accessibility
	{
		FREE_ACCESS(R.string.FLR_LBL_ACC_FREE), PAID_ACCESS(R.string.FLR_LBL_ACC_PAID), RESTRICTED(R.string.FLR_LBL_ACC_RESTRICTED) ;

		int res;

		private Accessibility(int res)
		{
			this.res = res;
		}

		public int getRes()
		{
			return res;
		}
	}
	
	public enum CurrentType
	{
		AC, DC;
	}
}
