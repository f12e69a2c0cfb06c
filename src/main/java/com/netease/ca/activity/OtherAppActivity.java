/*
 * Lists recommended apps and opens them. loadRecommendList parses recommend.xml from the app's
 * recommend path with SAX, keeps each entry whose package differs from this app's, and wraps each
 * AppInfo in a map under the key "app" for the grid adapter. onCreatePage loads that local list,
 * then shows a non-cancelable wait dialog, registers recommendListener and asks AccountManager for
 * recommendations with the local version. A tap launches the app when it has a launcher activity,
 * and otherwise opens its url.
 */
package com.netease.ca.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.ca.R;
import com.netease.ca.app.CaApp;
import com.netease.ca.contact.OtherAppXmlHandler;
import com.netease.ca.data.model.AppInfo;
import com.netease.ca.data.model.RecommendInfo;
import com.netease.ca.search.AccountManager;
import com.netease.ca.search.SyncListener;
import com.netease.ca.view.LoadingDialog;
import com.netease.ca.view.PinyinListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class OtherAppActivity extends BaseActivity implements
	AdapterView.OnItemClickListener {
    /**
     * Maps that each hold one AppInfo under "app"; onItemClick reads it by grid position.
     */
    List apps;
    PinyinListAdapter adapterWrapper;
    LoadingDialog waitDialog;
    
    RecommendInfo pendingConfig;
    RecommendInfo recommendConfig;

    /**
     * 启动软件
     */
    private boolean launchApp(String packageName) {
	try {
	    PackageInfo packageinfo = null;
	    // Throws NameNotFoundException when the package is not installed, which lands in the
	    // catch, so the method returns false.
	    packageinfo = this.getPackageManager().getPackageInfo(packageName, 0);
	    Intent intent = new Intent(Intent.ACTION_MAIN, null);
	    intent.addCategory(Intent.CATEGORY_LAUNCHER);
	    intent.setPackage(packageinfo.packageName);
	    List<ResolveInfo> resolveinfoList = this.getPackageManager()
		    .queryIntentActivities(intent, 0);
	    // Uses the first launcher activity of the package. If there is none, next() throws
	    // NoSuchElementException, which the catch below handles, so the method returns false.
	    ResolveInfo resolveinfo = resolveinfoList.iterator().next();
	    if (resolveinfo != null) {
		String packageNamek = resolveinfo.activityInfo.packageName;
		String className = resolveinfo.activityInfo.name;
		Intent laucherIntent = new Intent(Intent.ACTION_MAIN);
		laucherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Starts that launcher activity explicitly by package and class name.
		ComponentName cn = new ComponentName(packageNamek, className);
		laucherIntent.setComponent(cn);
		this.startActivity(laucherIntent);
		return true;
	    }
	} catch (PackageManager.NameNotFoundException e) {
	    e.printStackTrace();
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return false;
    }
    
    /**
     * 解析推荐软件LIST
     */
    private void loadRecommendList() { // $codepro.audit.disable exceptionThrown

	// The list is reused across calls and cleared, so each load replaces the earlier entries.
	if (apps == null) {
	    apps = new ArrayList();
	}
	apps.clear();
	try {
	    String dataDir = CaApp.getInstance().getRecommendPath();
	    String xmlPathFile = dataDir + "recommend.xml";
	    File file = new File(xmlPathFile);
	    // Without the file nothing is parsed, apps stays empty, and the grid shows its empty view.
	    if (file.exists()) {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
		    // Turns off external entity loading; a parser that rejects these features still parses
		    // with its defaults.
		    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
		    // parser does not support these features
		}
		SAXParser parser = factory.newSAXParser();
		OtherAppXmlHandler handler = new OtherAppXmlHandler();
		parser.parse(file, handler);

		// Assigned only after a successful parse; after a parse error it keeps its earlier value,
		// which is null on the first load.
		recommendConfig = handler.getAppList();
		if (recommendConfig != null && recommendConfig.items != null) {
		    for (AppInfo info : (List<AppInfo>) recommendConfig.items) {
			// The comparison ignores case, so this app's own entry is dropped whatever its letter
			// case.
			if (!info.packageName.equalsIgnoreCase(this.getPackageName())) {
			    Map map = new HashMap();
			    map.put("app", info);
			    apps.add(map);
			}
		    }
		}
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
	if (apps != null) {
	    OtherAppAdapter adapter = new OtherAppAdapter(this, this, apps);
	    adapterWrapper = new PinyinListAdapter(adapter, R.layout.otherapp_item);
	    // Needs gridView, which onCreatePage assigns before it calls this method.
	    gridView.setAdapter(adapterWrapper);
	}
    }
    
    
    private GridView gridView;
    
    /**
     * 推荐软件初始化
     */
    @Override
    public final void onCreatePage() { // $codepro.audit.disable exceptionThrown

	super.onCreatePage();
	
	setContentView(R.layout.otherapp);
	
	gridView = (GridView) this.findViewById(R.id.otherapp_gridview);
	TextView view = new TextView(this);
	view.setGravity(Gravity.CENTER);
	view.setTextSize(22);
	view.setTextColor(Color.GRAY);
	view.setText("(空)");
	// addContentView places the text over the layout; setEmptyView then shows it only while the
	// grid's adapter has no items.
	this.addContentView(view, new LinearLayout.LayoutParams(
		LinearLayout.LayoutParams.FILL_PARENT,
		LinearLayout.LayoutParams.FILL_PARENT));
	gridView.setEmptyView(view);
	
	// Runs before the request below, so recommendConfig holds the local version to send.
	loadRecommendList();
	
	gridView.setOnItemClickListener(this);
	
	// The dialog is not cancelable, so only recommendListener can close it.
	waitDialog = new LoadingDialog(this);
	waitDialog.setTitle("请稍候...");
	waitDialog.setMessage("正在更新推荐软件...");
	waitDialog.setCancelable(false);
	waitDialog.show();
	// The listener is registered before the request is sent.
	AccountManager.getInstance().addListener(recommendListener);
	// Sends -1 when no local config was read, otherwise the version from the file.
	AccountManager.getInstance().requestRecommend(recommendConfig == null ? -1 : recommendConfig.version);
	
    }
    
    
    SyncListener recommendListener = new OtherAppListener(this);
    
    /**
     * 启动软件，未安装时跳转到软件下载页
     */
    @Override
    public void onItemClick(AdapterView parent, View view, int position,
            long id) {
	String packageName;
	
	AppInfo info = (AppInfo) (((Map) apps.get(position)).get("app"));
	packageName = info.packageName;
	// When launchApp returns false, the entry's url is opened with a view intent instead.
	if (!launchApp(packageName)) {
	    Uri data;
	    data = Uri.parse(info.url);
	    startActivity(new Intent(Intent.ACTION_VIEW, data));
	}
    }
}
