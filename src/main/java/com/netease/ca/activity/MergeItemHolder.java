/*
 * Builds one row of the duplicate-contact merge screen from a field value and a field-type string.
 * The type picks the layout and decides how the value is cast and shown. Display name,
 * organization, remark, the addresses, work web and nickname get a radio row. The listed phone,
 * fax, pager and email fields get a checkbox row that starts drawn as selected. setChecked redraws
 * the row's image from the stored flag using the same type groups, so a type must sit in matching
 * groups in both places.
 */
package com.netease.ca.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.ca.R;
import com.netease.ca.data.model.AddressInfo;
import com.netease.ca.data.model.NicknameEntry;
import com.netease.ca.data.model.OrganizationEntry;

/** 
 * 重复联系人合并项构造器
 */
final class MergeItemHolder {
    
    private MergeContactActivity activity; // 宿主
    
    View itemView; // 合并项根视图    
    /**
     * Set only for radio-row types and stays null for checkbox rows.
     */
    private ImageView radioImage; // 单选框    
    /**
     * Set only for checkbox-row types and stays null for radio rows, so a row never has both
     * images.
     */
    private ImageView checkImage; // 电话号码和邮箱的多选框    
    /**
     * Its class depends on the type: OrganizationEntry, NicknameEntry or AddressInfo for
     * organization, nickname and the three addresses, and String for the rest.
     */
    Object value; // 基本数据    
    boolean checked; //勾选状态    
    /**
     * Checked against fixed string literals in the constructor and setChecked, and it decides the
     * layout, the cast and the image.
     */
    private String type; // 记录是哪个字段
    
    public MergeItemHolder(MergeContactActivity mMergeContactActivity,
            Object object, LayoutInflater inflater,String string) {
        activity = mMergeContactActivity;
        // Every row starts unchecked, even checkbox rows whose image is first drawn as selected.
        checked = false;
        this.value = object;
        this.type = string;
        
        // These are the radio-row types, and every other type, known or not, falls to the checkbox
        // layout below.
        if (this.type == "displayname"
                || this.type == "orgnization"
                || this.type == "remark"
                || this.type == "homeaddress"
                || this.type == "workaddress"
                || this.type == "otheraddress"
                || this.type == "workweb"
                || this.type == "nickname") {
            // merge_list_item must hold txt_displayname and merge_img, which are looked up just
            // below.
            itemView = inflater.inflate(R.layout.merge_list_item, null);
            // 初始化itemview, 用LayoutInflater从XML文件获得View对象
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Full width, with the height wrapping its content so longer values such as addresses
            // can take more lines.
            itemView.setLayoutParams(params);
            
            /* 设置显示文本 */
            TextView textView = (TextView) itemView
                    .findViewById(R.id.txt_displayname);
            radioImage = (ImageView) itemView.findViewById(R.id.merge_img);
            
            // The value is cast by type, so a value of another class throws ClassCastException
            // here.
            if (this.type == "displayname") {
                textView.setText((String)this.value);
            } else if (this.type == "remark") {
                textView.setText((String) this.value);
            } else if (this.type == "orgnization") {
                OrganizationEntry mOrganizationEntry = (OrganizationEntry) this.value;
                // Joins whichever of company, department and title are present, in that order,
                // with commas. For any mix with at least one non-null part exactly one branch
                // matches, and all three null leaves the text unset. Example: company null,
                // department Sales, title Lead gives Sales,Lead.
                if (mOrganizationEntry.company == null
                        && mOrganizationEntry.department == null
                        && mOrganizationEntry.title != null) {
                    textView.setText(mOrganizationEntry.title);
                }
                if (mOrganizationEntry.company != null
                        || mOrganizationEntry.department != null
                        || mOrganizationEntry.title != null) {
                    if (mOrganizationEntry.company == null
                            && mOrganizationEntry.department != null
                            && mOrganizationEntry.title == null) {
                        textView.setText(mOrganizationEntry.department);
                    }
                    if (mOrganizationEntry.company == null
                            && mOrganizationEntry.department != null
                            && mOrganizationEntry.title != null) {
                        textView.setText(new StringBuilder()
                                .append(mOrganizationEntry.department)
                                .append(",")
                                .append(mOrganizationEntry.title)
                                .toString());
                    }
                    if (mOrganizationEntry.company != null
                            && mOrganizationEntry.department == null
                            && mOrganizationEntry.title == null) {
                        textView.setText(mOrganizationEntry.company);
                    }
                    if (mOrganizationEntry.company != null
                            && mOrganizationEntry.department == null
                            && mOrganizationEntry.title != null) {
                        textView.setText(new StringBuilder()
                                .append(mOrganizationEntry.company)
                                .append(",")
                                .append(mOrganizationEntry.title)
                                .toString());
                    }
                    if (mOrganizationEntry.company != null
                            && mOrganizationEntry.department != null
                            && mOrganizationEntry.title == null) {
                        textView.setText(new StringBuilder()
                                .append(mOrganizationEntry.company)
                                .append(",")
                                .append(mOrganizationEntry.department)
                                .toString());
                    }
                    if (mOrganizationEntry.company != null
                            && mOrganizationEntry.department != null
                            && mOrganizationEntry.title != null) {
                        textView.setText(new StringBuilder()
                                .append(mOrganizationEntry.company)
                                .append(",")
                                .append(mOrganizationEntry.department)
                                .append(",")
                                .append(mOrganizationEntry.title)
                                .toString());
                    }
                }
                
            } else if (this.type == "nickname") {
                NicknameEntry nickname = (NicknameEntry) this.value;
                textView.setText(nickname.name);
            } else if (this.type == "homeaddress") {
                AddressInfo address = (AddressInfo) this.value;
                // A null formatted address leaves the layout's default text. Line breaks become
                // commas so the address reads on one row, e.g. 1 Main St, a newline, then City
                // shows as 1 Main St,City.
                if (address.formattedAddress != null) {
                    textView.setText(address.formattedAddress.replace('\n', ','));
                }
            } else if (this.type == "workaddress") {
                AddressInfo address = (AddressInfo) this.value;
                if (address.formattedAddress != null) {
                    textView.setText(address.formattedAddress.replace('\n', ','));
                }
            } else if (this.type == "otheraddress") {
                AddressInfo address = (AddressInfo) this.value;
                if (address.formattedAddress != null) {
                    textView.setText(address.formattedAddress.replace('\n', ','));
                }
            } else if (this.type == "workweb") {
                textView.setText((String) this.value);
            }
            
        } else {
            // merge_list_check must hold txt_text and merge_chcked. The listed types show the
            // value as text with the box drawn selected while checked stays false. An unlisted
            // type keeps the layout's defaults.
            itemView = inflater.inflate(R.layout.merge_list_check, null);
            TextView textView = (TextView) itemView.findViewById(R.id.txt_text);
            checkImage = (ImageView) itemView.findViewById(R.id.merge_chcked);
            if (this.type == "workphonenumber") {
                textView.setText((String) this.value);
                checkImage.setImageResource(R.drawable.checkbox_selected);
            } else if (this.type == "homephonenumber") {
                textView.setText((String) this.value);
                checkImage.setImageResource(R.drawable.checkbox_selected);
            } else if (this.type == "phoneworkfax") {
                textView.setText((String) this.value);
                checkImage.setImageResource(R.drawable.checkbox_selected);
            } else if (this.type == "phonehomefax") {
                textView.setText((String) this.value);
                checkImage.setImageResource(R.drawable.checkbox_selected);
            } else if (this.type == "phonemoblienumber") {
                textView.setText((String) this.value);
                checkImage.setImageResource(R.drawable.checkbox_selected);
            } else if (this.type == "phonecarnumber") {
                textView.setText((String) this.value);
                checkImage.setImageResource(R.drawable.checkbox_selected);
            } else if (this.type == "pagernumber") {
                textView.setText((String) this.value);
                checkImage.setImageResource(R.drawable.checkbox_selected);
            } else if (this.type == "phoneothernumber") {
                textView.setText((String) this.value);
                checkImage.setImageResource(R.drawable.checkbox_selected);
            } else if (this.type == "emailworkaddress") {
                textView.setText((String) this.value);
                checkImage.setImageResource(R.drawable.checkbox_selected);
            } else if (this.type == "homeemail") {
                textView.setText((String) this.value);
                checkImage.setImageResource(R.drawable.checkbox_selected);
            } else if (this.type == "otheremial") {
                textView.setText((String) this.value);
                checkImage.setImageResource(R.drawable.checkbox_selected);
            }
            
        }
        
    }
    
    /**
     * 设置合并项的ID
     * 
     * @param id
     */
    public final void setItemId(int id) {
        itemView.setId(id);
    }
    
    /**
     * 设置合并项的点击监听
     * 
     * @param listener
     */
    public final void setItemClickListener(View.OnClickListener listener) {
        itemView.setOnClickListener(listener);
    }
    
    /**
     * 设置合并项勾选状态
     * 
     * @param checked
     */
    public final void setChecked(boolean checked) {
        
        this.checked = checked;
        
        // This list repeats the constructor's radio group, so radioImage is set for these types.
        if (this.type == "displayname"
                || this.type == "orgnization"
                || this.type == "remark"
                || this.type == "homeaddress"
                || this.type == "workaddress"
                || this.type == "otheraddress"
                || this.type == "workweb"
                || this.type == "nickname") {
            if (this.checked) {
                radioImage.setImageResource(R.drawable.radio_selected);
            } else {
                radioImage.setImageResource(R.drawable.radio_unselected);
            }
        } else {
            // For these phone, fax, pager and email types the image is inverted. Checked false
            // draws the selected box, which matches the constructor's starting image, and checked
            // true draws it unselected.
            if (this.type == "emailworkaddress"
                    || this.type == "phoneothernumber"
                    || this.type == "phonemoblienumber"
                    || this.type == "workphonenumber"
                    || this.type == "homephonenumber"
                    || this.type == "homeemail"
                    || this.type == "otheremial"
                    || this.type == "phonehomefax"
                    || this.type == "phoneworkfax"
                    || this.type == "phonecarnumber"
                    || this.type == "pagernumber") {
                if (!this.checked) {
                    checkImage.setImageResource(R.drawable.checkbox_selected);
                } else {
                    checkImage.setImageResource(R.drawable.checkbox_unselected);
                }
            } else {
                // Checkbox rows of unlisted types draw the box straight from the flag.
                if (this.checked) {
                    checkImage.setImageResource(R.drawable.checkbox_selected);
                } else {
                    checkImage.setImageResource(R.drawable.checkbox_unselected);
                }
            }
            
        }
        
    }
}
