/*
 * Handles the end of a recommended-apps download for OtherAppActivity. On error or success it
 * first closes the wait dialog and unregisters the activity's recommendListener from
 * AccountManager. It reloads only when the returned Integer is 1. In that case it parses
 * recommend.xml from the recommend path into activity.pendingConfig and rebuilds activity.apps
 * without this app's own package. It then deletes the icon files of entries in the older
 * recommendConfig whose icon is absent from the new list, and refreshes the list adapter.
 */
package com.netease.ca.activity;

import com.netease.ca.app.CaApp;
import com.netease.ca.net.Logger;
import com.netease.ca.contact.OtherAppXmlHandler;
import com.netease.ca.data.model.AppInfo;
import com.netease.ca.search.AccountManager;
import com.netease.ca.search.SyncListener;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

final class OtherAppListener extends SyncListener {
    private OtherAppActivity activity;
    
    OtherAppListener(OtherAppActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onError() {
        activity.waitDialog.dismiss();
        AccountManager.getInstance().removeListener(activity.recommendListener);
    }

    @Override
    public final void onSuccess(Object rtnVal) {
        activity.waitDialog.dismiss();
        AccountManager.getInstance().removeListener(activity.recommendListener);
        // Any result other than 1 leaves the list and the cached files untouched.
        int result = ((Integer) rtnVal).intValue();
        if(result == 1){
            try{
                String basepath = CaApp.getInstance().getRecommendPath();
                // The file name is appended to the recommend path with no separator added.
                String path = basepath + "recommend.xml";
                File file = new File(path);
                // If the file is missing, nothing is parsed, but the adapter is still notified
                // below with the unchanged list.
                if (file.exists()) {
                    SAXParserFactory factory = SAXParserFactory.newInstance();
                    SAXParser saxParser = factory.newSAXParser();
                    OtherAppXmlHandler handler = new OtherAppXmlHandler();
                    saxParser.parse(file, handler);
                    activity.pendingConfig = handler.getAppList();
                    // The list is emptied only after parsing succeeds, so a parse failure keeps
                    // the old entries.
                    activity.apps.clear();
                    Iterator<AppInfo> iter = activity.pendingConfig.items.iterator();
                    while (iter.hasNext()) {
                        AppInfo appInfo = iter.next();
                        // Entries for this app's own package, compared ignoring case, are left
                        // out. Each kept entry is wrapped in a map under the key "app".
                        if (!appInfo.packageName.equalsIgnoreCase(activity.getPackageName())) {
                            Map<String,Object> map = new HashMap<String,Object>();
                            map.put("app", appInfo);
                            activity.apps.add(map);
                        }
                    }
                    
                    // delete cached files of apps no longer recommended
                    if (activity.recommendConfig != null) {
                        iter = activity.recommendConfig.items.iterator();
                        while (iter.hasNext()) {
                            AppInfo cachedAppInfo = iter.next();
                            int i = 0;
                            // Looks for a new entry with the same icon name, ignoring case. The
                            // loop ends early on a match.
                            for (i = 0; i < activity.pendingConfig.items.size(); i++) {
                                AppInfo appInfo = (AppInfo) activity.pendingConfig.items.get(i);
                                if (cachedAppInfo.icon
                                        .equalsIgnoreCase(appInfo.icon))
                                    break;
                            }
                            // i reaches the size only when no match was found. For example, with 3
                            // new items and no match, i is 3 and the old icon file is deleted.
                            if (i == activity.pendingConfig.items.size()) {
                                path = CaApp.getInstance().getRecommendPath() + cachedAppInfo.icon;
                                File delfile = new File(path);
                                if(delfile.exists())
                                    delfile.delete();
                            }
                        }
                    }
                }
            }
            catch(Exception ex){
                // A failure during parsing or cleanup is only logged, and control still falls
                // through to the adapter refresh.
                Logger.d("OtherAppActivity", "parse other app xml err = " + ex.getMessage());
            }
            
            // Runs even after an exception, so the list shows whatever was added before the
            // failure.
            activity.adapterWrapper.notifyDataSetChanged();
        }
    }

}
