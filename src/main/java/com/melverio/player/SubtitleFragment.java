/*
 * Builds a single-choice dialog from the subtitle list, reports the picked subtitle with its
 * index, then closes. setListener and setSubtitleList must both be called before the dialog is
 * created, because onCreateDialog reads them.
 */
package com.melverio.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.melverio.R;
import com.melverio.model.Subtitle;

import java.util.List;

/**
 * Lists the subtitles with the selected one marked; choosing one tells the listener and closes.
 */
public class SubtitleFragment extends DialogFragment {

    private SubtitleClickListener listener;
    private List<Subtitle> subtitleList;

    public void setListener(SubtitleClickListener listener) {
        this.listener = listener;
    }

    public void setSubtitleList(List<Subtitle> subtitleList) {
        this.subtitleList = subtitleList;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] names = new String[subtitleList.size()];
        // Stays -1, with no row checked, when no subtitle is selected; if several are selected,
        // the last one is checked.
        int selected = -1;
        for (int i = 0; i < names.length; i++) {
            names[i] = subtitleList.get(i).getName();
            if (subtitleList.get(i).isSelected()) selected = i;
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.subtitles)
                .setSingleChoiceItems(names, selected, (dialog, which) -> {
                    // which indexes names, which is built in the same order as subtitleList, so it
                    // picks the matching subtitle.
                    listener.handleSubtitleClick(subtitleList.get(which), which);
                    dismiss();
                })
                .create();
    }
}
