/*
 * A drop-down selector like CustomSpinner, except its content is an EditText. The field is made
 * editable when the last entry is chosen or when set text matches no entry. It reads the
 * CustomSpinner styleable's entries and defaultText attributes. The popup click handler and
 * setContentText keep selectedIndex and the field's enabled state in step. setContentIndex changes
 * the text and index but never touches the enabled state.
 */
package com.ld.order.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.ld.order.R;

import java.util.Arrays;
import java.util.List;

public class EditableSpinner extends RelativeLayout implements View.OnClickListener
{
    private DropDownPopup popup;
    
    private DropDownAdapter adapter;
    
    /**
     * Null when no entries attribute is given. The popup then never opens, and free text leaves
     * the index at -1.
     */
    private List<CharSequence> items;
    
    private EditText contentView;
    
    private String defaultText = "";
    
    /**
     * Starts at -1. After setContentText it is -1 only if the text matched nothing and there are
     * no entries; otherwise free text maps to the last index.
     */
    private int selectedIndex = -1;
    
    private OnItemSelectListener onItemSelectListener;
    
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        // The listener runs first, so it still sees the old index and text.
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id)
        {
            if (onItemSelectListener != null)
            {
                onItemSelectListener.onItemSelected(position);
            }
            // The text comes from the adapter, and the last-entry test uses adapter.getCount().
            // These match items only while the adapter holds the list given to setItems.
            CharSequence text = adapter.getText(position);
            setContentText(text);
            popup.dismiss();
            // Set after setContentText, which already finds an index for a listed entry. With
            // duplicate entries, this keeps the clicked position instead of the first match.
            selectedIndex = position;
            // Only the last entry allows free text input
            if (position == adapter.getCount() - 1)
            {
                setContentEnable(text);
            }
            else 
            {
                // Any other entry locks the field with that entry's text. With entries
                // {"A","B","C"}, picking B disables it, while picking C enables it with the cursor
                // after the text.
                contentView.setEnabled(false);
            }
        }
    };
    
    public EditableSpinner(Context context)
    {
        this(context, null);
    }
    
    public EditableSpinner(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    
    public EditableSpinner(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        popup = new DropDownPopup(context);
        popup.setAnchorView(this);
        popup.setOnItemClickListener(onItemClickListener);
        adapter = new DropDownAdapter(context);
        popup.setAdapter(adapter);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.editable_spinner, this);
        layout.findViewById(R.id.rlayout_spinner).setOnClickListener(this);
        
        TypedArray typedArray = context.obtainStyledAttributes(
                attrs, R.styleable.CustomSpinner, defStyle, 0);
        CharSequence[] strings = typedArray.getTextArray(R.styleable.CustomSpinner_entries);
        if (strings != null)
        {
            this.items = Arrays.asList(strings);
            adapter.setItems(items);
        }
        // Because this is an EditText, getContentText returns whatever the user typed, not only
        // entry text.
        contentView = (EditText)layout.findViewById(R.id.et_content);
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
     * Leaves the field's enabled state as it was. An index past the list keeps the old text but
     * still sets selectedIndex.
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
     * Example with entries {"A","B","C"}: "B" sets index 1 and leaves the enabled state alone,
     * while "X" sets index 2 and enables the field. With no entries, "X" keeps -1 but still
     * enables it. Empty text shows the default and changes neither the index nor the enabled
     * state.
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
            // Text outside the list counts as free input, which only the last entry allows, so
            // that entry is selected. This also applies to a default text that is not an entry,
            // which leaves the field editable right after construction.
            if (selectedIndex == -1)
            {
                if (items != null)
                {
                    selectedIndex = items.size() - 1;
                }
                setContentEnable(contentText);
            }
        } else {
            contentView.setText(defaultText);
        }
    }
    
    /**
     * Enables typing and places the cursor after the given text, which setContentText has just put
     * into the field.
     */
    private void setContentEnable(CharSequence text)
    {
        contentView.setEnabled(true);
        contentView.setSelection(text.length());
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
        // Opens only when entries exist.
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
