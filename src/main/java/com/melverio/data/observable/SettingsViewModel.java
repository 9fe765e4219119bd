/*
 * Exposes app settings through AppRepository: hide-content, auto-intro, password and language,
 * each with a getter and setter, plus days left, cache clearing and code removal. The two save
 * methods return the repository's Single without adding a scheduler, so the subscriber decides
 * where they run. The plain calls run synchronously on the caller's thread.
 */
package com.melverio.data.observable;

import android.content.Context;

import com.melverio.AppRepository;
import com.melverio.model.RegisterModel;
import com.melverio.model.SavePassword;

import io.reactivex.Single;

public class SettingsViewModel {
    private AppRepository repo;

    /**
     * This is the only constructor, so unlike the other view models this one cannot take a
     * repository instance directly.
     */
    public SettingsViewModel(Context context){
        repo = AppRepository.getInstance(context);
    }

    public void setHideContent(boolean hideContent){
        repo.setHideContent(hideContent);
    }

    public boolean getHideContent(){
        return repo.getHideContent();
    }

    public void setAutoIntro(boolean autoIntro) { repo.setAutoIntro(autoIntro); }

    /**
     * The movie and series view models read this value back through their isAutoIntro methods.
     */
    public boolean getAutoIntro(){ return repo.getAutoIntro(); }

    public String getPassword(){ return repo.getPassword(); }

    public void setPassword(String newPassword){ repo.setPassword(newPassword); }

    public String getLanguage(){ return repo.getLanguage(); }

    /**
     * Returns the repository's days-left value as its String, unchanged.
     */
    public String getDays(){ return repo.getDaysLeft(); }

    public void setLanguage(String language){ repo.setLanguage(language); }

    /**
     * Returns the repository's Single unchanged, so the write starts only when someone subscribes.
     */
    public Single<SavePassword> savePassword(SavePassword s){ return repo.savePassword(s); }

    public Single<RegisterModel> saveRegisterInfo(RegisterModel info){ return repo.saveRegisterInfo(info); }

    public void clearCache(){ repo.clearCache(); }

    /**
     * Delegates to removeActiveCode in the repository.
     */
    public void removeCode(){ repo.removeActiveCode(); }
}
