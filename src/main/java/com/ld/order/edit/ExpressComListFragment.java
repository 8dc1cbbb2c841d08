/*
 * A courier-company picker. It reads a bundled UTF-8 JSON raw resource and parses it with Gson
 * into ExpressComList. Each company is tagged with the uppercase first character of its pinyin
 * name, or "@" when that is not A–Z. The list is then sorted with SortModelComparator and handed
 * to the adapter. The side bar jumps to the first row of a touched letter. A row tap returns the
 * company as "express_com", plus "express_no" when the arguments carried one, with RESULT_OK.
 */
package com.ld.order.edit;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.ld.order.BaseFragment;
import com.ld.order.R;
import com.ld.order.data.model.ExpressCom;
import com.ld.order.data.model.ExpressComList;
import com.ld.order.data.model.SortModel;
import com.ld.order.log.Logger;
import com.ld.order.util.PinyinHelper;
import com.ld.order.util.SortModelComparator;
import com.ld.order.view.SideBar;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 选择快递公司页面的界面逻辑
 */
public class ExpressComListFragment extends BaseFragment {
    private static final Logger LOG = Logger.forClass(ExpressComListFragment.class);

    /**
     * Read from the fragment arguments and only echoed back in the result.
     */
    private String expressNo;

    private ListView listView;
    private SideBar sideBar;
    private ExpressComAdapter adapter;

    /**
     * The fragment's own sorted list, which the adapter copies in setModels.
     */
    private List<SortModel> sortModels;
    private PinyinHelper pinyinHelper;
    private SortModelComparator comparator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("选择快递公司");

        Bundle bundle = getArguments();
        if (bundle != null) {
            expressNo = bundle.getString("express_no");
        }

        adapter = new ExpressComAdapter(getActivity());
        sortModels = new ArrayList<SortModel>();
        pinyinHelper = PinyinHelper.getInstance();
        comparator = new SortModelComparator();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_express_com_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        // The views are set up first, so the adapter is attached before data arrives.
        loadExpressComs();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initViews() {
        sideBar = findView(R.id.side_bar);
        sideBar.setOnTouchingLetterChangedListener(sideBarListener);

        listView = findView(R.id.lv_express_com);
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(adapter);
    }

    private void loadExpressComs() {
        Gson gson = new Gson();
        String jsonStr = "";
        try {
            jsonStr = readRawJson();
            // An empty string means the resource was empty or could not be read, and the list then
            // stays empty.
            if (!TextUtils.isEmpty(jsonStr)) {
                ExpressComList expressComs = gson.fromJson(jsonStr, ExpressComList.class);
                List<SortModel> models = toSortModels(expressComs.express_coms);
                sortModels.addAll(models);
                // Sorting must follow tagging, because the adapter's headers and side-bar jumps
                // expect each letter's rows to be contiguous.
                Collections.sort(sortModels, comparator);
                adapter.setModels(sortModels);
            }
        } catch (JsonSyntaxException e) {
            // Only JSON syntax errors are caught here. They are logged and leave the list empty.
            LOG.warn("invalid json. err={}", e.toString());
        }
    }

    private String readRawJson() {
        String json = "";
        // try-with-resources closes the reader and the stream even when reading fails. The reader
        // decodes UTF-8, so multi-byte Chinese names arrive as whole chars.
        try (InputStream in = getResources().openRawResource(R.raw.express_com);
             InputStreamReader isr = new InputStreamReader(in, "utf-8")) {
            StringBuilder jsonb = new StringBuilder();
            int c;
            while ((c = isr.read()) != -1) {
                jsonb.append((char) c);
            }
            // json is assigned only after the loop completes, so a read error partway through
            // returns "" and not partial text.
            json = jsonb.toString();
        } catch (Resources.NotFoundException e) {
            LOG.warn(e);
        } catch (UnsupportedEncodingException e) {
            LOG.warn(e);
        } catch (IOException e) {
            LOG.warn(e);
        }
        return json;
    }

    private List<SortModel> toSortModels(List<ExpressCom> expressComs) {
        List<SortModel> sortModels = new ArrayList<SortModel>();

        int size = expressComs.size();
        for (int i = 0; i < size; i++) {
            ExpressCom expressCom = expressComs.get(i);

            SortModel sortModel = new SortModel();
            sortModel.setExpressCom(expressCom);

            String name = expressCom.name;
            // Starts as "@" and is replaced only by a real A–Z initial, so empty names and names
            // starting with digits or symbols stay in the "@" group.
            sortModel.setSortLetter("@");
            if (!TextUtils.isEmpty(name)) {
                // Takes the first character of the pinyin text, uppercased. Text starting with "s"
                // gives "S".
                String pinyin = pinyinHelper.toPinyin(name).substring(0, 1).toUpperCase();
                if (pinyin.matches("[A-Z]")) {
                    sortModel.setSortLetter(pinyin.toUpperCase());
                }
            }
            sortModels.add(sortModel);
        }
        return sortModels;
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            SortModel sortModel = adapter.getModel(position);
            Intent data = new Intent();
            // ExpressCom travels as an Intent extra, so it must be Serializable or Parcelable.
            data.putExtra("express_com", sortModel.getExpressCom());
            if (!TextUtils.isEmpty(expressNo)) {
                data.putExtra("express_no", expressNo);
            }
            getActivity().setResult(Activity.RESULT_OK, data);
            goBack();
        }
    };

    private SideBar.OnTouchingLetterChangedListener sideBarListener = new SideBar.OnTouchingLetterChangedListener() {
        @Override
        public void onLetterChanged(String letter) {
            // The first character of the letter is used as the section code. On -1, meaning no
            // company has that letter, the list does not move.
            int position = adapter.getPositionForSection(letter.charAt(0));
            if (position != -1) {
                listView.setSelection(position);
            }
        }
    };
}
