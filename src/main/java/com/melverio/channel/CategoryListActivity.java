package com.melverio.channel;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.melverio.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The live tab, a Fragment despite its name: All, Favorites and the server's channel categories.
 * Choosing one opens ChannelHomeActivity on it.
 */
public class CategoryListActivity extends Fragment {

    private final List<String> categories = new ArrayList<>();
    private List<String> serverCategories;
    private ArrayAdapter<String> adapter;
    private boolean loadFailed;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_dropdown_tag_item, categories);
        listView.setAdapter(adapter);
        showCategories();
        showError();
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(getActivity(), ChannelHomeActivity.class);
            intent.putExtra("category_id", categories.get(position));
            startActivity(intent);
        });
        return listView;
    }

    /**
     * May come before the view exists; the list shows once it does.
     */
    public void setCategoryList(List<String> categoryList) {
        serverCategories = categoryList;
        showCategories();
    }

    private void showCategories() {
        if (adapter == null || serverCategories == null) return;
        categories.clear();
        categories.add(adapter.getContext().getString(R.string.channel_category_all));
        categories.add(adapter.getContext().getString(R.string.channel_category_favorites));
        categories.addAll(serverCategories);
        adapter.notifyDataSetChanged();
    }

    /**
     * May come before the fragment is shown; the error shows once it is.
     */
    public void handleError(Throwable throwable) {
        loadFailed = true;
        showError();
    }

    private void showError() {
        if (!loadFailed || getActivity() == null) return;
        loadFailed = false;
        Toast.makeText(getActivity(), R.string.message_category_failure, Toast.LENGTH_SHORT).show();
    }
}
