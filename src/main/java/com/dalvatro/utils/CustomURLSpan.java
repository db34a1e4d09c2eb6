/*
 * Link span that, when clicked, opens PermissionActivity with a "url" extra, and draws the link in
 * a fixed blue without an underline.
 */
package com.dalvatro.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

import com.dalvatro.PermissionActivity;

public class CustomURLSpan extends URLSpan{

    private String mUrl;
    private Context mContext;
    
    public CustomURLSpan(Context context,String url){
        super(url);
        mUrl=url;
        mContext=context;
    }

    //设置超文本点击事件
    @Override
    public void onClick(View widget) {
        Intent intent = new Intent(mContext, PermissionActivity.class);
       // Only the key "url_user" selects the service-terms page; every other key opens the
       // privacy-policy page.
       if(mUrl.equals("url_user")){
           intent.putExtra("url","http://www.portal.example/service_terms.html");
       }else{
           intent.putExtra("url","http://www.portal.example/privacy_policy.html");
       }
        mContext.startActivity(intent);
    }

    //设置超文本样式
    @Override
    public void updateDrawState(TextPaint ds) {
        // The super call applies the default link styling first, and then the colour and underline
        // are overridden.
        super.updateDrawState(ds);
        ds.setColor(Color.parseColor("#FF1976D2"));
        ds.setUnderlineText(false);
    }
}
