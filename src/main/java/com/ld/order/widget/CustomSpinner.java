/*
 * A drop-down selector. Tapping the widget opens a DropDownPopup anchored to it that lists the
 * entries from the XML attribute. Choosing an entry shows it in a TextView and records its
 * position. selectedIndex and the displayed text are kept in step by setContentIndex,
 * setContentText and the popup's item click handler. An optional default text from XML is shown
 * when the content is cleared or the index is below zero.
 */
package com.ld.order.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ld.order.R;

import java.util.Arrays;
import java.util.List;

public class CustomSpinner extends RelativeLayout implements View.OnClickListener
{
    private DropDownPopup popup;
    
    private DropDownAdapter adapter;
    
    /**
     * A fixed-size list from the entries attribute. It stays null when no entries are given, and
     * then the popup never opens.
     */
    private List<CharSequence> items;
    
    private TextView contentView;
    
    /**
     * Replaced in the constructor by the defaultText attribute, which is null when that attribute
     * is absent.
     */
    private String defaultText = "";
    
    /**
     * -1 means the displayed text matches no entry.
     */
    private int selectedIndex = -1;
    
    private OnItemSelectListener onItemSelectListener;
    
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        // The listener runs before the text and index change, so getContentIndex called inside the
        // callback still returns the previous selection.
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id)
        {
            if (onItemSelectListener != null)
            {
                onItemSelectListener.onItemSelected(position);
            }
            CharSequence text = (CharSequence)parent.getAdapter().getItem(position);
            setContentText(text);
            popup.dismiss();
            // Overrides the index found by setContentText, which picks the first equal entry. With
            // entries {"A","B","A"} and position 2, the search gives 0, but the clicked position 2
            // is kept.
            selectedIndex = position;
        }
    };
    
    public CustomSpinner(Context context)
    {
        this(context, null);
    }
    
    public CustomSpinner(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    
    public CustomSpinner(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        popup = new DropDownPopup(context);
        popup.setAnchorView(this);
        popup.setOnItemClickListener(onItemClickListener);
        adapter = new DropDownAdapter(context);
        popup.setAdapter(adapter);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.custom_spinner, this);
        layout.findViewById(R.id.rlayout_spinner).setOnClickListener(this);
        
        TypedArray typedArray = context.obtainStyledAttributes(
                attrs, R.styleable.CustomSpinner, defStyle, 0);
        CharSequence[] strings = typedArray.getTextArray(R.styleable.CustomSpinner_entries);
        if (strings != null)
        {
            this.items = Arrays.asList(strings);
            adapter.setItems(items);
        }
        contentView = (TextView)layout.findViewById(R.id.tv_content);
        defaultText = typedArray.getString(R.styleable.CustomSpinner_defaultText);
        
        if (!TextUtils.isEmpty(defaultText))
        {
            setContentText(defaultText);
        }
        typedArray.recycle();
    }
    
    public int getContentIndex()
    {
        return selectedIndex;
    }
    
    /**
     * The index is stored without a range check. A value at or past items.size() keeps the old
     * text but still changes getContentIndex.
     */
    public void setContentIndex(int index)
    {
        selectedIndex = index;
        if (index <= -1)
        {
            contentView.setText(defaultText);
        }
        else if(items != null
                && index < items.size())
        {
            CharSequence content = items.get(index);
            contentView.setText(content);
        }
    }
    
    public CharSequence getContentText()
    {
        return contentView.getText();
    }
    
    /**
     * Non-empty text is shown even if it is not an entry. The index becomes its first matching
     * position or -1: with entries {"A","B","C"}, "B" gives 1 and "X" gives -1. Empty or null text
     * restores the default text and leaves the index unchanged.
     */
    public void setContentText(CharSequence contentText)
    {
        if(!TextUtils.isEmpty(contentText))
        {
            contentView.setText(contentText);
            int selectIndex = -1;
            if(items!=null){
                for (int i = 0; i < items.size(); i++)
                {
                    if (items.get(i).equals(contentText))
                    {
                        selectIndex = i;
                        break;
                    }
                }
            }
            selectedIndex = selectIndex;
        } else {
            contentView.setText(defaultText);
        }
    }
    
    public void setContentTextSize(float textSize)
    {
        contentView.setTextSize(textSize);
    }
    
    public void setContentTextColor(int color)
    {
        contentView.setTextColor(color);
    }
    
    public void onClick(View v)
    {
        // Opens only when there are entries to list.
        if (items != null && items.size() > 0)
        {
            popup.show();
        }
    }
    
    public interface OnItemSelectListener {
        void onItemSelected(int position);
    }
    
    public void setOnItemClickListener(OnItemSelectListener listener)
    {
        onItemSelectListener = listener;
    }
}
