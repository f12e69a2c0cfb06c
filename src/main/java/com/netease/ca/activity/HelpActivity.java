/*
 * Shows the help screen by reading the raw help resource fully in 1 KB chunks, decoding it as GBK
 * and rendering it as HTML in the help_content view; any exception is only printed.
 */
package com.netease.ca.activity;

import android.text.Html;
import android.widget.TextView;

import com.netease.ca.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class HelpActivity extends BaseActivity {

	private TextView helpText;

	@Override
	public final void onCreatePage()
	{
		super.onCreatePage();
		setContentView(R.layout.help_view);
		helpText = (TextView) findViewById(R.id.help_content);

		try
		{
			InputStream fileInputStream = this.getResources().openRawResource(R.raw.help);
			int len = 1024;
			byte[] buf = new byte[len];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			int i = 0;
			while ((i = fileInputStream.read(buf)) > 0)
			{
				baos.write(buf, 0, i);
			}
			String charsetName = "gbk";
			// Decoding after all bytes are collected keeps multi-byte characters split across
			// chunk boundaries intact.
			String text = new String(baos.toByteArray(), charsetName);
			helpText.setText(Html.fromHtml(text));

			fileInputStream.close();  
	        baos.close(); 
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
