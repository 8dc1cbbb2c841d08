/*
 * Shows a province / city / area address row and keeps the chosen records for each level. When the
 * layout is inflated, each row's tap is sent to one OnAddressClickListener. That listener only
 * learns which row was tapped. The values come back through setAddress, or through setAddressIds,
 * which resolves ids with the three DAOs. The addressType attribute value "no_area" hides the area
 * row. Getters return either the stored records and their ids or the labels currently displayed.
 */
package com.ld.order.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ld.order.R;
import com.ld.order.db.Area;
import com.ld.order.db.AreaDao;
import com.ld.order.db.City;
import com.ld.order.db.CityDao;
import com.ld.order.db.Province;
import com.ld.order.db.ProvinceDao;
import com.ld.order.log.Logger;

public class AddressWidget extends LinearLayout
{
    private final static Logger LOG = Logger.forClass(AddressWidget.class);
    
    private LinearLayout  provinceLayout;
    
    private LinearLayout  cityLayout;
    
    private LinearLayout  areaLayout;
    
    private TextView  provinceText;
    
    private TextView  cityText;
    
    private TextView  areaText;
    
    /**
     * These hold the last values passed to setAddress and may be null. The id getters then report
     * 0.
     */
    private Province province;
    
    private City city;
    
    private Area area;
    
    private ProvinceDao provinceDao;
    
    private CityDao cityDao;
    
    private AreaDao areaDao;
    
    /**
     * Filled from the addressType attribute. Only "no_area" has an effect, and it is applied once
     * in init.
     */
    private String addressType = "default";
    
    private OnAddressClickListener onAddressClickListener;
    
    /**
     * Taps are dropped until setOnClickAddressListener is called. The three row listeners differ
     * only in which callback they invoke.
     */
    private OnClickListener provinceClickListener = new OnClickListener()
    {
        
        public void onClick(View v)
        {
            if (onAddressClickListener != null)
            {
                onAddressClickListener.onProvinceClick();
            }
        }
    };
    
    private OnClickListener cityClickListener = new OnClickListener()
    {
        
        public void onClick(View v)
        {
            if (onAddressClickListener != null)
            {
               onAddressClickListener.onCityClick();
            }
        }
    };
    
    private OnClickListener areaClickListener = new OnClickListener()
    {
        
        public void onClick(View v)
        {
            if (onAddressClickListener != null)
            {
                onAddressClickListener.onAreaClick();
            }
        }
    };
    
    public AddressWidget(Context context)
    {
        this(context, null);
    }
    
    public AddressWidget(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    
    public AddressWidget(Context context, AttributeSet attrs,
            int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }
    
    private void init(Context context, AttributeSet attrs, int defStyle)
    {   
        // The layout is attached to this widget, so the findViewById lookups below search this
        // view's own children.
        View layout = LayoutInflater.from(context).inflate(
                R.layout.address_widget, this);
        provinceLayout = (LinearLayout) layout.findViewById(R.id.layout_province);
        cityLayout = (LinearLayout) layout.findViewById(R.id.layout_city);
        areaLayout = (LinearLayout) layout.findViewById(R.id.layout_area);
        
        provinceLayout.setOnClickListener(provinceClickListener);
        cityLayout.setOnClickListener(cityClickListener);
        areaLayout.setOnClickListener(areaClickListener);
        
        provinceText = (TextView) layout.findViewById(R.id.tv_province);
        cityText = (TextView) layout.findViewById(R.id.tv_city);
        areaText = (TextView) layout.findViewById(R.id.tv_area);
        
        // Attribute index 0 of the AddressWidget styleable is read as a plain string. When it is
        // absent or empty, addressType stays "default".
        TypedArray typedArray = context.obtainStyledAttributes(
                attrs, R.styleable.AddressWidget, defStyle, 0);
        String types = typedArray.getString(R.styleable.AddressWidget_addressType);
        if (!TextUtils.isEmpty(types))
        {
            addressType = types;
            if (addressType.equals("no_area"))
            {
                // Only the row is hidden. setAddress still writes an area label into its text view
                // if it is given one.
                areaLayout.setVisibility(View.GONE);
            }
        }
        typedArray.recycle();
        
        // There is one DAO per level. setAddressIds and the name lookups query them on every call,
        // with nothing cached.
        provinceDao = new ProvinceDao(getContext());
        cityDao = new CityDao(getContext());
        areaDao = new AreaDao(getContext());
    }
    
    public void setAddress(Province province, City city)
    {
        setAddress(province, city, null);
    }
    
    /**
     * Labels are updated in cascade: a level's text is written only if that level and every level
     * above it are non-null. For example, setAddress(p, null, a) shows p and leaves the city and
     * area texts as they were, yet getArea still returns a. A null level never clears text shown
     * earlier.
     */
    public void setAddress(Province province,
            City city, Area area)
    {
        this.province = province;
        this.city = city;
        this.area = area;
        if (this.province != null)
        {
            provinceText.setText(this.province.province);
            if (this.city != null)
            {
                cityText.setText(this.city.city);
                if (this.area != null)
                {
                    areaText.setText(this.area.area);
                }
            }
        }
    }
    
    public void setAddressIds(long provinceId, long cityId)
    {
        // Passes 0 as the area id, so the area is whatever areaDao returns for 0.
        setAddressIds(provinceId, cityId, 0);
    }
    
    /**
     * Each id is resolved on its own. Whatever the DAOs return, including null, goes straight to
     * setAddress, and its cascade decides which labels change.
     */
    public void setAddressIds(long provinceId, long cityId, long areaId)
    {
        final Province province = provinceDao.getByProvinceId(provinceId);
        final City city = cityDao.findByCityId(cityId);
        final Area area = areaDao.findByAreaId(areaId);
        setAddress(province, city, area);
    }
    
    /**
     * Returns an empty string when no province has that id. The widget's stored selection is not
     * touched.
     */
    public String getProvinceName(long provinceId)
    {
        Province p = provinceDao.getByProvinceId(provinceId);
        if (p != null)
        {
            return p.province;
        }
        return "";
    }
    
    /**
     * Same lookup as getProvinceName but for cities. An unknown id gives an empty string.
     */
    public String getCityName(long cityId)
    {
        City c = cityDao.findByCityId(cityId);
        if (c != null)
        {
            return c.city;
        }
        return "";
    }
    
    public Province getProvince()
    {
        return province;
    }
    
    public City getCity()
    {
        return city;
    }
    
    public Area getArea()
    {
        return area;
    }
    
    /**
     * As with the city and area variants, reports 0 when nothing is stored, for example after
     * setAddressIds found no match.
     */
    public long getProvinceId()
    {
        return province != null ? province.provinceID : 0;
    }
    
    public long getCityId()
    {
        return city != null ? city.cityID : 0;
    }
    
    public long getAreaId()
    {
        return area != null ? area.areaId : 0;
    }
    
    // The placeholder label counts as no selection
    public String getProvinceText()
    {
        // Reads the displayed label, not the stored Province. The result reflects the text
        // setAddress last wrote, even if later calls passed null for this level.
        String text = provinceText.getText().toString();
        if ("省".equals(text))
        {
            return "";
        }
        return text;
    }
    
    public String getCityText()
    {
        String text = cityText.getText().toString();
        if ("市".equals(text))
        {
            return "";
        }
        return text;
    }
    
    public String getAreaText()
    {
        String text = areaText.getText().toString();
        if ("区".equals(text))
        {
            return "";
        }
        return text;
    }
    
    /**
     * Only one listener is kept. A new call replaces the old one, and null stops forwarding.
     */
    public void setOnClickAddressListener(OnAddressClickListener listener)
    {
        onAddressClickListener = listener;
    }
    
    /**
     * Callbacks carry no data; they only report which row was tapped. Values are supplied back
     * through setAddress or setAddressIds.
     */
    public interface OnAddressClickListener
    {
        void onProvinceClick();
        void onCityClick();
        void onAreaClick();
    }
}
