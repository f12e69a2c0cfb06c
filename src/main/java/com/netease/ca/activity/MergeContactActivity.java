/*
 * Lets the user merge several stored contacts into one by choosing, field by field, which values
 * survive. onCreatePage reads the contact ids from the starting intent, and loadContacts fetches
 * each contact from AccountManager and gathers the distinct values of every field into
 * per-category value vectors. onCreatePage then adds one titled section of MergeItemHolder rows
 * for each non-empty category and keeps every holder in an item vector parallel to its value
 * vector. The merge button opens a confirmation dialog. submitMerge then walks the item vectors,
 * builds one Contact that carries the id of the contact behind the chosen name, and hands it with
 * every other id to AccountManager.requestMerge. The value vectors, item vectors and ids are
 * shared between these steps, so all of them must be filled before submitMerge indexes into them.
 */
package com.netease.ca.activity;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.ca.R;
import com.netease.ca.data.model.AddressInfo;
import com.netease.ca.data.model.Contact;
import com.netease.ca.data.model.ContactDetail;
import com.netease.ca.data.model.EmailEntry;
import com.netease.ca.data.model.NicknameEntry;
import com.netease.ca.data.model.OrganizationEntry;
import com.netease.ca.data.model.WebsiteEntry;
import com.netease.ca.search.AccountManager;
import com.netease.ca.search.SyncListener;
import com.netease.ca.view.LoadingDialog;

import java.util.Vector;

//编辑合并多个联系人
public class MergeContactActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Distinct display names, in the order the contacts were loaded. displayNameIds[i] is the
	 * contact that name i came from, and it is kept when that name is chosen.
	 */
	Vector displayNames = new Vector();//可能的姓名

	/**
	 * Holds Long objects, unboxed in submitMerge; it always has the same length as displayNames
	 * because both grow in the same branch of loadContacts.
	 */
	Vector displayNameIds = new Vector();

	/**
	 * Holds whole NicknameEntry objects, not strings, one per distinct non-null name. They are
	 * deduplicated by name through a local list in loadContacts, so two entries that differ only
	 * in other fields keep just the first one met.
	 */
	Vector nicknames = new Vector();//可能的昵称

	// 单位电话列表
	private Vector workPhoneNumbers = new Vector();

	// 住宅电话列表
	private Vector homePhoneNumbers = new Vector();

	// 单位传真列表
	private Vector workFaxNumbers = new Vector();

	// 住宅传真列表
	private Vector homeFaxNumbers = new Vector();

	// 手机列表
	private Vector mobilePhoneNumbers = new Vector();

	// 汽车电话列表
	private Vector carPhoneNumbers = new Vector();

	// 传呼列表
	Vector pagerNumbers = new Vector();

	// 其他电话列表
	private Vector otherPhoneNumbers = new Vector();

	// 单位邮箱列表
	private Vector workEmails = new Vector();

	// 可能的单位地址
	Vector workAddresses = new Vector();

	// 可能的住宅地址
	Vector homeAddresses = new Vector();

	/**
	 * AddressInfo objects whose type is neither 1 nor 2. Like the work and home lists, they are
	 * deduplicated by formattedAddress while the whole object is stored.
	 */
	Vector otherAddresses = new Vector();

	// 可能的单位网页
	Vector workWebs = new Vector();

	// 可能的单位和职务
	Vector organizations = new Vector();

	// 住宅邮箱
	private Vector homeEmails = new Vector();

	/**
	 * Addresses of every email whose type is neither 1 nor 2; submitMerge writes each of them back
	 * with type 3, so the original type code of such an email is not carried over.
	 */
	private Vector otherEmails = new Vector();

	/**
	 * Distinct note strings from all contacts, in the order first met; submitMerge casts each
	 * chosen value back to String.
	 */
	Vector remarks = new Vector();

	/**
	 * Holder i is built from displayNames entry i in onCreatePage, and submitMerge maps a checked
	 * holder at index i to displayNameIds entry i, so the three vectors must stay index-aligned.
	 */
	Vector displayNameItems;

	/**
	 * Parallel to workPhoneNumbers, index by index; every holder starts unchecked, so by default
	 * every work number is kept.
	 */
	Vector workPhoneItems;

	Vector workEmailItems;

	/**
	 * Parallel to homeAddresses; a checked holder here puts its AddressInfo into the merged
	 * contact.
	 */
	Vector homeAddressItems;

	Vector otherAddressItems;

	/**
	 * Parallel to workWebs; only the first holder starts checked, so by default one website
	 * survives.
	 */
	Vector workWebItems;

	/**
	 * Parallel to workAddresses; the first holder starts checked.
	 */
	Vector workAddressItems;

	/**
	 * Parallel to mobilePhoneNumbers; none start checked, so every mobile number is kept unless
	 * the user checks it.
	 */
	Vector mobilePhoneItems;

	Vector homeFaxItems;

	Vector workFaxItems;

	Vector homePhoneItems;

	Vector carPhoneItems;

	/**
	 * Parallel to pagerNumbers; submitMerge guards its loop with pagerNumbers but indexes this
	 * vector.
	 */
	Vector pagerItems;

	Vector otherPhoneItems;

	/**
	 * Parallel to homeEmails; unchecked holders survive the merge.
	 */
	Vector homeEmailItems;

	Vector otherEmailItems;

	/**
	 * Parallel to nicknames; each holder's value is the NicknameEntry itself, cast back in
	 * submitMerge.
	 */
	Vector nicknameItems;

	/**
	 * Parallel to organizations; checked holders survive and the first starts checked.
	 */
	Vector organizationItems;

	/**
	 * Parallel to remarks; the first holder starts checked.
	 */
	Vector remarkItems;

	/**
	 * Filled in onCreatePage with a title view followed by a list layout for each non-empty
	 * category, in a fixed order that starts with names and ends with notes.
	 */
	private LinearLayout contactContainer;
	/**
	 * Every id passed in, including ones getContactById cannot resolve. ids[0] is the default kept
	 * id, and the length of the array sets the size of the id list handed to requestMerge.
	 */
	long[] ids;
	LoadingDialog dialog;
	/**
	 * Each listener is shared by every holder of one section and carries the same key string that
	 * buildTitleView and that section's holders receive, so the three spellings must stay
	 * identical.
	 */
	private OptionToggleClickListener displayNameListener = new OptionToggleClickListener(this, "displayname");

	private OptionToggleClickListener emailWorkListener = new OptionToggleClickListener(this, "emailworkaddress");

	private OptionToggleClickListener homeAddressListener = new OptionToggleClickListener(this, "homeaddress");

	/**
	 * The key is spelled "orgnization" here, and buildTitleView and onCreatePage use the same
	 * spelling.
	 */
	private OptionToggleClickListener organizationListener = new OptionToggleClickListener(this, "orgnization");

	private OptionToggleClickListener phoneHomeFaxListener = new OptionToggleClickListener(this, "phonehomefax");

	private OptionToggleClickListener homePhoneListener = new OptionToggleClickListener(this, "homephonenumber");

	/**
	 * The key "phonemoblienumber" must match the string compared in buildTitleView and passed to
	 * the mobile holders.
	 */
	private OptionToggleClickListener mobilePhoneListener = new OptionToggleClickListener(this, "phonemoblienumber");

	private OptionToggleClickListener phoneWorkFaxListener = new OptionToggleClickListener(this, "phoneworkfax");

	private OptionToggleClickListener workWebListener = new OptionToggleClickListener(this, "workweb");

	private OptionToggleClickListener workPhoneListener = new OptionToggleClickListener(this, "workphonenumber");

	private OptionToggleClickListener workAddressListener = new OptionToggleClickListener(this, "workaddress");

	private OptionToggleClickListener phoneOtherListener = new OptionToggleClickListener(this, "phoneothernumber");

	private OptionToggleClickListener homeEmailListener = new OptionToggleClickListener(this, "homeemail");

	/**
	 * The key "otheremial" must match the string compared in buildTitleView and passed to the
	 * other-email holders.
	 */
	private OptionToggleClickListener otherEmailListener = new OptionToggleClickListener(this, "otheremial");

	private OptionToggleClickListener phoneCarListener = new OptionToggleClickListener(this, "phonecarnumber");

	private OptionToggleClickListener pagerListener = new OptionToggleClickListener(this, "pagernumber");

	private OptionToggleClickListener otherAddressListener = new OptionToggleClickListener(this, "otheraddress");

	private OptionToggleClickListener nicknameListener = new OptionToggleClickListener(this, "nickname");

	/**
	 * Last listener; the section it serves is also the last one onCreatePage adds.
	 */
	private OptionToggleClickListener remarkListener = new OptionToggleClickListener(this, "remark");

	/**
	 * This callback receives the result of AccountManager.requestMerge for this screen.
	 */
	SyncListener mergeListener = new MergeContactCallback(this);

	/**
	 * Inflates the shared title layout and sets its text from the key. Keys are matched with ==,
	 * which compares references, so a match needs the identical string literal; every call in this
	 * file passes one, and Java interns equal literals. A key that matches no branch leaves the
	 * text the layout itself defines.
	 */
	private View buildTitleView(String key) {
		// Inflated with no parent, so the view comes back detached; the caller adds it to
		// contactContainer just before the section's list layout.
		View titleView = this.getLayoutInflater().inflate(R.layout.title, null);
		TextView title = (TextView) titleView.findViewById(R.id.txt_title);
		// The branch order has no effect on the result because each key equals at most one
		// literal.
		if (key == "displayname") {

			title.setText(R.string.displayname);
		} else if (key == "emailworkaddress") {

			title.setText(R.string.emailaddress);
		} else if (key == "homeaddress") {

			title.setText(R.string.homeaddress);
		} else if (key == "orgnization") {

			title.setText(R.string.orgnization);
		} else if (key == "phonehomefax") {

			title.setText(R.string.homefax);
		} else if (key == "homephonenumber") {

			title.setText(R.string.homephone);
		} else if (key == "phonemoblienumber") {

			title.setText(R.string.mobilephone);
		} else if (key == "phoneworkfax") {

			title.setText(R.string.workfax);
		} else if (key == "workphonenumber") {

			title.setText(R.string.workphone);
		} else if (key == "workaddress") {

			title.setText(R.string.orgnizationaddress);
		} else if (key == "workweb") {

			title.setText(R.string.workweb);
		} else if (key == "phoneothernumber") {

			title.setText(R.string.otherphone);
		} else if (key == "homeemail") {

			title.setText(R.string.home_email);
		} else if (key == "otheremial") {

			title.setText(R.string.other_emial);
		} else if (key == "phonecarnumber") {

			title.setText(R.string.carphonenumber);
		} else if (key == "pagernumber") {

			title.setText(R.string.pagernumber);
		} else if (key == "otheraddress") {

			title.setText(R.string.otheraddress);
		} else if (key == "nickname") {

			title.setText(R.string.nickname);
		} else if (key == "remark") {

			title.setText(R.string.notes);
		}
		// The same instance is never reused: each section gets a freshly inflated title.
		return titleView;
	}

	// 根据各项的选择情况组装合并后的联系人, 并提交合并
	static void submitMerge(MergeContactActivity activity) {
		// Starts empty. Each array field below is set only when at least one value of its kind
		// survives, so a category with nothing kept leaves that field as a new Contact has it.
		Contact merged = new Contact();
		// Contacts without names leave no name to pick; the first contact is kept then.
		merged.id = activity.ids[0];
		// Scratch lists collect the surviving values per category; their order later sets the
		// order inside each merged array.
		Vector workPhoneList = new Vector();
		Vector homePhoneList = new Vector();
		Vector workEmailList = new Vector();
		Vector workFaxList = new Vector();
		Vector homeFaxList = new Vector();
		Vector mobilePhoneList = new Vector();
		Vector otherPhoneList = new Vector();
		Vector carPhoneList = new Vector();
		Vector pagerList = new Vector();
		Vector workAddressList = new Vector();
		Vector homeAddressList = new Vector();
		Vector otherAddressList = new Vector();
		Vector organizationList = new Vector();
		Vector workWebList = new Vector();
		Vector homeEmailList = new Vector();
		Vector otherEmailList = new Vector();
		Vector nicknameList = new Vector();
		Vector remarkList = new Vector();
		// Stays null when there are no names or no name holder is checked, and merged.displayName
		// is then set to null.
		String displayName = null;
		// 选中的姓名决定保留哪个联系人
		if (activity.displayNameItems.size() != 0) {
			// Should more than one name holder be checked, each later one overwrites both
			// displayName and merged.id, so the last checked name wins.
			for (int i = 0; i < activity.displayNameItems.size(); i++) {
				MergeItemHolder holder = (MergeItemHolder) activity.displayNameItems.get(i);
				if (holder.checked) {
					displayName = holder.value.toString();
					// Index i works here because onCreatePage built holder i from displayNames
					// entry i, and loadContacts added displayNameIds entry i alongside that name.
					merged.id = ((Long) activity.displayNameIds.get(i)).longValue();
				}
			}
		}
		if (activity.nicknameItems.size() != 0) {
			for (int i = 0; i < activity.nicknameItems.size(); i++) {
				MergeItemHolder holder = (MergeItemHolder) activity.nicknameItems.get(i);
				if (holder.checked) {
					// The whole NicknameEntry is kept, not only its name.
					nicknameList.add((NicknameEntry) holder.value);
				}
			}
		}
		// 电话和邮箱保留未选中的项, 其他各项取选中的项
		if (activity.workPhoneItems.size() != 0) {
			// Example: work numbers A and B with B checked leave only A in workPhoneList.
			for (int i = 0; i < activity.workPhoneItems.size(); i++) {
				MergeItemHolder holder = (MergeItemHolder) activity.workPhoneItems.get(i);
				if (!holder.checked) {
					workPhoneList.add(holder.value.toString());
				}
			}
		}
		if (activity.homePhoneItems.size() != 0) {
			for (int i = 0; i < activity.homePhoneItems.size(); i++) {
				MergeItemHolder holder = (MergeItemHolder) activity.homePhoneItems.get(i);
				if (!holder.checked) {
					homePhoneList.add(holder.value.toString());
				}
			}
		}
		if (activity.workFaxItems.size() != 0) {
			for (int i = 0; i < activity.workFaxItems.size(); i++) {
				MergeItemHolder holder = (MergeItemHolder) activity.workFaxItems.get(i);
				if (!holder.checked) {
					workFaxList.add(holder.value.toString());
				}
			}
		}
		if (activity.otherPhoneItems.size() != 0) {
			for (int i = 0; i < activity.otherPhoneItems.size(); i++) {
				MergeItemHolder holder = (MergeItemHolder) activity.otherPhoneItems.get(i);
				if (!holder.checked) {
					otherPhoneList.add(holder.value.toString());
				}
			}
		}
		if (activity.carPhoneItems.size() != 0) {
			for (int i = 0; i < activity.carPhoneItems.size(); i++) {
				MergeItemHolder holder = (MergeItemHolder) activity.carPhoneItems.get(i);
				if (!holder.checked) {
					carPhoneList.add(holder.value.toString());
				}
			}
		}
		// The guard tests pagerNumbers, but the loop walks pagerItems. The two have the same
		// length because onCreatePage makes one holder per pager number.
		if (activity.pagerNumbers.size() != 0) {
			for (int i = 0; i < activity.pagerItems.size(); i++) {
				MergeItemHolder holder = (MergeItemHolder) activity.pagerItems.get(i);
				if (!holder.checked) {
					pagerList.add(holder.value.toString());
				}
			}
		}
		if (activity.workEmailItems.size() != 0) {
			for (int i = 0; i < activity.workEmailItems.size(); i++) {
				MergeItemHolder holder = (MergeItemHolder) activity.workEmailItems.get(i);
				if (!holder.checked) {
					workEmailList.add(holder.value.toString());
				}
			}
		}
		if (activity.homeEmailItems.size() != 0) {
			for (int i = 0; i < activity.homeEmailItems.size(); i++) {
				MergeItemHolder holder = (MergeItemHolder) activity.homeEmailItems.get(i);
				if (!holder.checked) {
					homeEmailList.add(holder.value.toString());
				}
			}
		}
		if (activity.otherEmailItems.size() != 0) {
			for (int i = 0; i < activity.otherEmailItems.size(); i++) {
				MergeItemHolder holder = (MergeItemHolder) activity.otherEmailItems.get(i);
				if (!holder.checked) {
					otherEmailList.add(holder.value.toString());
				}
			}
		}
		// Addresses use the opposite rule: only checked holders survive, so unchecking the
		// pre-checked first address drops it unless another one is checked.
		if (activity.workAddressItems.size() != 0) {
			for (int i = 0; i < activity.workAddressItems.size(); i++) {
				MergeItemHolder holder = (MergeItemHolder) activity.workAddressItems.get(i);
				if (holder.checked) {
					workAddressList.add((AddressInfo) holder.value);
				}
			}
		}
		if (activity.homeAddressItems.size() != 0) {
			// This bound uses homeAddresses, not homeAddressItems. The two have the same length
			// because onCreatePage makes one holder per address.
			for (int i = 0; i < activity.homeAddresses.size(); i++) {
				MergeItemHolder holder = (MergeItemHolder) activity.homeAddressItems.get(i);
				if (holder.checked) {
					homeAddressList.add((AddressInfo) holder.value);
				}
			}
		}
		if (activity.otherAddressItems.size() != 0) {
			// This bound uses otherAddresses, not otherAddressItems. The two have the same length
			// because onCreatePage makes one holder per address.
			for (int i = 0; i < activity.otherAddresses.size(); i++) {
				MergeItemHolder holder = (MergeItemHolder) activity.otherAddressItems.get(i);
				if (holder.checked) {
					otherAddressList.add((AddressInfo) holder.value);
				}
			}
		}
		// Organization entries pass through as the same objects, so company, department and title
		// travel together.
		if (activity.organizationItems.size() != 0) {
			for (int i = 0; i < activity.organizationItems.size(); i++) {
				MergeItemHolder holder = (MergeItemHolder) activity.organizationItems.get(i);
				if (holder.checked) {
					organizationList.add((OrganizationEntry) holder.value);
				}
			}
		}
		if (activity.homeFaxItems.size() != 0) {
			for (int i = 0; i < activity.homeFaxItems.size(); i++) {
				MergeItemHolder holder = (MergeItemHolder) activity.homeFaxItems.get(i);
				if (!holder.checked) {
					homeFaxList.add(holder.value.toString());
				}
			}
		}
		if (activity.mobilePhoneItems.size() != 0) {
			for (int i = 0; i < activity.mobilePhoneItems.size(); i++) {
				MergeItemHolder holder = (MergeItemHolder) activity.mobilePhoneItems.get(i);
				if (!holder.checked) {
					mobilePhoneList.add(holder.value.toString());
				}
			}
		}
		// Only the first URL starts checked in onCreatePage, so by default the merged contact
		// keeps a single website.
		if (activity.workWebItems.size() != 0) {
			for (int i = 0; i < activity.workWebItems.size(); i++) {
				MergeItemHolder holder = (MergeItemHolder) activity.workWebItems.get(i);
				if (holder.checked) {
					workWebList.add(holder.value.toString());
				}
			}
		}
		// Notes follow the checked rule; by default only the first distinct note is kept.
		if (activity.remarkItems.size() != 0) {
			for (int i = 0; i < activity.remarkItems.size(); i++) {
				MergeItemHolder holder = (MergeItemHolder) activity.remarkItems.get(i);
				if (holder.checked) {
					remarkList.add(holder.value.toString());
				}
			}
		}
		// Set even when null, so the merged contact carries no name when none was chosen.
		merged.displayName = displayName;
		// 昵称
		if (nicknameList.size() != 0) {
			// Copies the Vector into a typed array because the Contact field is an array of
			// NicknameEntry.
			NicknameEntry[] nicknameArray = new NicknameEntry[nicknameList.size()];
			for (int i = 0; i < nicknameList.size(); i++) {
				nicknameArray[i] = (NicknameEntry) nicknameList.get(i);
			}
			merged.nicknames = nicknameArray;
		}
		// 邮箱
		if (workEmailList.size() != 0 || homeEmailList.size() != 0 || otherEmailList.size() != 0) {
			// The array is laid out as work, then home, then other emails; each block starts at
			// the sum of the sizes of the blocks before it. Example: 2 work, 1 home and 1 other
			// fill indices 0 to 1, 2 and 3.
			EmailEntry[] emailArray = new EmailEntry[workEmailList.size() + homeEmailList.size() + otherEmailList.size()];
			if (workEmailList.size() != 0) {
				for (int i = 0; i < workEmailList.size(); i++) {
					EmailEntry email = new EmailEntry();
					email.address = ((String) workEmailList.elementAt(i)).toString();
					// Type codes mirror the ones loadContacts sorts by: 2 for work here, 1 for
					// home and 3 for every other email.
					email.type = 2;
					emailArray[i] = email;
				}
			}
			if (homeEmailList.size() != 0) {
				for (int i = 0; i < homeEmailList.size(); i++) {
					EmailEntry email = new EmailEntry();
					email.address = ((String) homeEmailList.elementAt(i)).toString();
					email.type = 1;
					// Home emails start right after the work block.
					emailArray[workEmailList.size() + i] = email;
				}
			}
			if (otherEmailList.size() != 0) {
				for (int i = 0; i < otherEmailList.size(); i++) {
					EmailEntry email = new EmailEntry();
					email.address = ((String) otherEmailList.elementAt(i)).toString();
					email.type = 3;
					// Other emails start after work and home together.
					emailArray[workEmailList.size() + i + homeEmailList.size()] = email;
				}
			}
			merged.emails = emailArray;
		}
		// 电话
		if (homePhoneList.size() != 0 || workPhoneList.size() != 0 || workFaxList.size() != 0 || homeFaxList.size() != 0
				|| mobilePhoneList.size() != 0 || otherPhoneList.size() != 0 || carPhoneList.size() != 0 || pagerList.size() != 0) {
			// Order is home, work, work fax, home fax, mobile, car, pager, other; each block's
			// offset is the sum of the sizes before it. Example: 1 home, 2 work, 1 mobile and 1
			// pager put home at 0, work at 1 to 2, mobile at 3 and pager at 4.
			ContactDetail[] phoneArray = new ContactDetail[homePhoneList.size() + workPhoneList.size() + workFaxList.size()
					+ homeFaxList.size() + mobilePhoneList.size() + otherPhoneList.size() + carPhoneList.size() + pagerList.size()];
			if (homePhoneList.size() != 0) {
				for (int i = 0; i < homePhoneList.size(); i++) {
					ContactDetail phone = new ContactDetail();
					phone.number = ((String) homePhoneList.elementAt(i)).toString();
					// Codes match the branches of loadContacts: 1 home, 3 work, 4 work fax, 5 home
					// fax, 2 mobile, 9 car, 6 pager. Numbers that fell into the other list are all
					// written back with 7, whatever their original code was.
					phone.type = 1;
					phoneArray[i] = phone;
				}
			}
			if (workPhoneList.size() != 0) {
				for (int i = 0; i < workPhoneList.size(); i++) {
					ContactDetail phone = new ContactDetail();
					phone.number = ((String) workPhoneList.elementAt(i)).toString();
					phone.type = 3;
					// Work numbers start after the home block, hence the offset of
					// homePhoneList.size().
					phoneArray[homePhoneList.size() + i] = phone;
				}
			}
			if (workFaxList.size() != 0) {
				for (int i = 0; i < workFaxList.size(); i++) {
					ContactDetail phone = new ContactDetail();
					phone.number = ((String) workFaxList.elementAt(i)).toString();
					phone.type = 4;
					phoneArray[homePhoneList.size() + i + workPhoneList.size()] = phone;
				}
			}
			if (homeFaxList.size() != 0) {
				for (int i = 0; i < homeFaxList.size(); i++) {
					ContactDetail phone = new ContactDetail();
					phone.number = ((String) homeFaxList.elementAt(i)).toString();
					phone.type = 5;
					phoneArray[homePhoneList.size() + i + workPhoneList.size() + workFaxList.size()] = phone;
				}
			}
			if (mobilePhoneList.size() != 0) {
				for (int i = 0; i < mobilePhoneList.size(); i++) {
					ContactDetail phone = new ContactDetail();
					phone.number = ((String) mobilePhoneList.elementAt(i)).toString();
					phone.type = 2;
					// Mobile numbers follow home, work, work fax and home fax, so their offset
					// adds all four sizes.
					phoneArray[homePhoneList.size() + i + workPhoneList.size() + workFaxList.size() + homeFaxList.size()] = phone;
				}
			}
			if (carPhoneList.size() != 0) {
				for (int i = 0; i < carPhoneList.size(); i++) {
					ContactDetail phone = new ContactDetail();
					phone.number = ((String) carPhoneList.elementAt(i)).toString();
					phone.type = 9;
					// Car numbers come after mobile, one block earlier than pager and two earlier
					// than other.
					phoneArray[homePhoneList.size() + i + workPhoneList.size() + workFaxList.size() + homeFaxList.size()
							+ mobilePhoneList.size()] = phone;
				}
			}
			if (pagerList.size() != 0) {
				for (int i = 0; i < pagerList.size(); i++) {
					ContactDetail phone = new ContactDetail();
					phone.number = ((String) pagerList.elementAt(i)).toString();
					phone.type = 6;
					phoneArray[homePhoneList.size() + i + workPhoneList.size() + workFaxList.size() + homeFaxList.size()
							+ mobilePhoneList.size() + carPhoneList.size()] = phone;
				}
			}
			if (otherPhoneList.size() != 0) {
				for (int i = 0; i < otherPhoneList.size(); i++) {
					ContactDetail phone = new ContactDetail();
					phone.number = ((String) otherPhoneList.elementAt(i)).toString();
					// The other block is last, so its offset adds the sizes of all seven earlier
					// blocks and its last slot is the final index of phoneArray.
					phone.type = 7;
					phoneArray[homePhoneList.size() + i + workPhoneList.size() + workFaxList.size() + homeFaxList.size()
							+ mobilePhoneList.size() + carPhoneList.size() + pagerList.size()] = phone;
				}
			}
			merged.phones = phoneArray;
		}
		// 地址
		if (workAddressList.size() != 0 || homeAddressList.size() != 0 || otherAddressList.size() != 0) {
			// Work, then home, then other addresses. The AddressInfo objects pass through
			// unchanged, keeping their own type fields, so no type is written here.
			AddressInfo[] addressArray = new AddressInfo[workAddressList.size() + homeAddressList.size() + otherAddressList.size()];
			if (workAddressList.size() != 0) {
				for (int i = 0; i < workAddressList.size(); i++) {
					addressArray[i] = (AddressInfo) workAddressList.get(i);
				}
			}
			if (homeAddressList.size() != 0) {
				for (int i = 0; i < homeAddressList.size(); i++) {
					AddressInfo address = (AddressInfo) homeAddressList.get(i);
					addressArray[workAddressList.size() + i] = address;
				}
			}
			if (otherAddressList.size() != 0) {
				for (int i = 0; i < otherAddressList.size(); i++) {
					AddressInfo address = (AddressInfo) otherAddressList.get(i);
					addressArray[workAddressList.size() + i + homeAddressList.size()] = address;
				}
			}
			merged.addresses = addressArray;
		}
		// 单位和职务
		if (organizationList.size() != 0) {
			// Copied one to one into a typed array, in the order the organizations were first met.
			OrganizationEntry[] organizationArray = new OrganizationEntry[organizationList.size()];
			for (int i = 0; i < organizationList.size(); i++) {
				organizationArray[i] = (OrganizationEntry) organizationList.get(i);
			}
			merged.organizations = organizationArray;
		}
		// 单位网页
		if (workWebList.size() != 0) {
			// Each URL gets a new WebsiteEntry with only url set, because loadContacts gathered
			// the URL strings and not the original entries.
			WebsiteEntry[] websiteArray = new WebsiteEntry[workWebList.size()];
			for (int i = 0; i < workWebList.size(); i++) {
				WebsiteEntry website = new WebsiteEntry();
				website.url = ((String) workWebList.elementAt(i)).toString();
				websiteArray[i] = website;
			}
			merged.websites = websiteArray;
		}
		// 备注
		if (remarkList.size() != 0) {
			// Each note is cast back to String; loadContacts stored the notes themselves, and the
			// loop here relies on them being strings.
			String[] remarkArray = new String[remarkList.size()];
			for (int i = 0; i < remarkList.size(); i++) {
				remarkArray[i] = ((String) remarkList.elementAt(i)).toString();
			}
			merged.notes = remarkArray;
		}
		// 除保留的联系人外, 其余的id都被合并
		long[] otherIds = new long[activity.ids.length - 1];
		// Next free slot in otherIds. That array holds all ids but one, so it fills exactly when
		// the kept id appears once in ids. Example: ids {7, 9, 12} with 9 kept yields {7, 12}.
		int count = 0;
		for (int i = 0; i < activity.ids.length; i++) {
			// Comparison is by raw id value, so the kept id comes from either ids[0] or a contact
			// id recorded in displayNameIds.
			if (activity.ids[i] != merged.id) {
				otherIds[count] = activity.ids[i];
				count++;
			}
		}
		// The merge callback is registered before the merge is requested, so the result of this
		// merge reaches mergeListener.
		AccountManager.getInstance().addListener(activity.mergeListener);
		// Receives the ids to merge away and the assembled contact; the outcome arrives through
		// mergeListener.
		AccountManager.getInstance().requestMerge(otherIds, merged);
	}

	/**
	 * Fetches each id from AccountManager, then folds the fields of all found contacts into the
	 * per-category vectors. A value is dropped when its vector already holds an equal one, so each
	 * vector keeps distinct values in the order first met: contacts in ids order, then entries in
	 * each contact's array order. Nicknames, addresses and organizations store whole objects, so
	 * their dedup keys live in the local lists below instead.
	 */
	private void loadContacts(long[] ids) {
		// 合并list中的数据去掉重复项
		Vector tempHomeaddr = new Vector();
		Vector tempWaddr = new Vector();
		Vector tempOtherAddr = new Vector();
		Vector tempOrg = new Vector();
		Vector tempNick = new Vector();
		Contact contact = new Contact();
		Vector contacts = new Vector();
		for (int i = 0; i < ids.length; i++) {
			// A null return means the id could not be resolved, and the contact is skipped.
			contact = AccountManager.getInstance().getContactById(ids[i]);
			if (contact != null) {
				contacts.add(contact);
			}

		}
		// The merge needs at least two contacts that getContactById can still resolve. Ids that return
		// null are skipped, so two ids with one missing also lead to the error dialog.
		if (contacts.size() > 1) {
			for (int i = 0; i < contacts.size(); i++) {
				contact = (Contact) contacts.get(i);
				// Contacts without a name add nothing here. A repeated name keeps the id of the
				// first contact that had it: contacts 5 and 8 both named "Li" give one name, tied
				// to id 5.
				if (contact.displayName != null && !displayNames.contains(contact.displayName)) {
					displayNames.add(contact.displayName);
					displayNameIds.add(Long.valueOf(contact.id));
				}

				if (contact.nicknames != null) {
					for (int k = 0; k < contact.nicknames.length; k++) {
						// Nicknames whose name is null are dropped, and later entries with a name
						// already seen are skipped even if their other fields differ.
						if (contact.nicknames[k].name != null && !tempNick.contains(contact.nicknames[k].name)) {
							nicknames.add(contact.nicknames[k]);
							tempNick.add(contact.nicknames[k].name);
						}
					}
				}
				if (contact.phones != null) {
					for (int k = 0; k < contact.phones.length; k++) {
						// Numbers are split by type code; any code not tested below, including
						// unknown ones, goes to the other list.
						if (contact.phones[k].type == 3) {
							// 单位电话列表

							if (!workPhoneNumbers.contains(contact.phones[k].number)) {
								workPhoneNumbers.add(contact.phones[k].number);
							}
						} else if (contact.phones[k].type == 1) {

							// 住宅电话列表
							if (!homePhoneNumbers.contains(contact.phones[k].number)) {
								homePhoneNumbers.add(contact.phones[k].number);
							}
						} else if (contact.phones[k].type == 4) {

							// 单位传真列表
							if (!workFaxNumbers.contains(contact.phones[k].number)) {
								workFaxNumbers.add(contact.phones[k].number);
							}
						} else if (contact.phones[k].type == 5) {
							// 住宅传真列表

							if (!homeFaxNumbers.contains(contact.phones[k].number)) {
								homeFaxNumbers.add(contact.phones[k].number);
							}
						} else if (contact.phones[k].type == 2) {

							// 手机列表
							if (!mobilePhoneNumbers.contains(contact.phones[k].number)) {
								mobilePhoneNumbers.add(contact.phones[k].number);
							}
						} else if (contact.phones[k].type == 9) {

							// 汽车电话列表
							if (!carPhoneNumbers.contains(contact.phones[k].number)) {
								carPhoneNumbers.add(contact.phones[k].number);
							}

						} else if (contact.phones[k].type == 6) {

							// 传呼列表
							if (!pagerNumbers.contains(contact.phones[k].number)) {
								pagerNumbers.add(contact.phones[k].number);
							}
						} else {

							// 其他电话列表
							if (!otherPhoneNumbers.contains(contact.phones[k].number)) {
								otherPhoneNumbers.add(contact.phones[k].number);
							}
						}
					}
				}
				if (contact.emails != null) {

					for (int k = 0; k < contact.emails.length; k++) {
						// Codes 2 and 1 have their own lists; every other code goes to
						// otherEmails.
						if (contact.emails[k].type == 2) {

							// 单位邮箱列表
							if (!workEmails.contains(contact.emails[k].address)) {
								workEmails.add(contact.emails[k].address);
							}

						} else if (contact.emails[k].type == 1) {

							// 住宅邮箱
							if (!homeEmails.contains(contact.emails[k].address)) {
								homeEmails.add(contact.emails[k].address);
							}

						} else {
							// 其他邮箱
							if (!otherEmails.contains(contact.emails[k].address)) {
								otherEmails.add(contact.emails[k].address);
							}

						}

					}
				}
				if (contact.addresses != null) {
					// 地址
					for (int k = 0; k < contact.addresses.length; k++) {
						// Code 1 is home and 2 is work; every other code goes to the other list,
						// each deduplicated by formattedAddress.
						if (contact.addresses[k].type == 1) {
							// 住宅地址
							if (!tempHomeaddr.contains(contact.addresses[k].formattedAddress)) {
								homeAddresses.add(contact.addresses[k]);
								tempHomeaddr.add(contact.addresses[k].formattedAddress);
							}
						} else if (contact.addresses[k].type == 2) {
							// 单位地址
							if (!tempWaddr.contains(contact.addresses[k].formattedAddress)) {
								workAddresses.add(contact.addresses[k]);
								tempWaddr.add(contact.addresses[k].formattedAddress);
							}
						} else {
							// 其他地址
							if (!tempOtherAddr.contains(contact.addresses[k].formattedAddress)) {
								otherAddresses.add(contact.addresses[k]);
								tempOtherAddr.add(contact.addresses[k].formattedAddress);
							}
						}
					}
				}
				// 可能的单位网页
				if (contact.websites != null) {
					for (int k = 0; k < contact.websites.length; k++) {
						// Websites are deduplicated by URL string, and only the URL is kept.
						if (!workWebs.contains(contact.websites[k].url)) {
							workWebs.add(contact.websites[k].url);
						}
					}
				}
				// 可能的单位和部门
				if (contact.organizations != null) {

					for (int k = 0; k < contact.organizations.length; k++) {
						// The key joins company, department and title as strings; a null field
						// becomes the text "null" under Java string concatenation, so two entries
						// with the same three fields collapse into one.
						if (!tempOrg.contains(contact.organizations[k].company + contact.organizations[k].department + contact.organizations[k].title)) {
							organizations.add(contact.organizations[k]);
							tempOrg.add(contact.organizations[k].company + contact.organizations[k].department + contact.organizations[k].title);
						}
					}
				}
				if (contact.notes != null) {
					// 备注
					for (int k = 0; k < contact.notes.length; k++) {
						// The check uses toString while the note itself is stored, so the stored
						// values are what submitMerge later casts to String.
						if (!remarks.contains(contact.notes[k].toString())) {
							remarks.add(contact.notes[k]);
						}
					}
				}
			}
			// These lists are local to this call, and only the field vectors carry results out of
			// it.
			tempHomeaddr.removeAllElements();
			tempWaddr.removeAllElements();
			tempOtherAddr.removeAllElements();
			tempOrg.removeAllElements();
			tempNick.removeAllElements();
		} else {
			// Shown when fewer than two contacts are found; then no value vector gets any entry,
			// and onCreatePage builds no sections.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.merge);
			builder.setMessage(this.getResources().getString(R.string.merge_wrong));
			// Not cancelable, so the dialog can only be closed through its single button.
			builder.setCancelable(false);

			// The button's handler gets this activity; nothing else is attached to the dialog.
			builder.setPositiveButton(R.string.sure, new MergeFinishListener(MergeContactActivity.this));
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * 跟activity功能相关的初始化工作
	 */
	@Override
	public final void onCreatePage() {
		// Steps run in a fixed order: layout and merge button, then every item vector, then
		// loadContacts, then one section per non-empty category. Sections read the value vectors,
		// so they must come after loadContacts.
		super.onCreatePage();

		setContentView(R.layout.merge_contact_view);
		Button setBtn = (Button) findViewById(R.id.merge_btn);
		setBtn.setOnClickListener(this);
		contactContainer = (LinearLayout) findViewById(R.id.lin_merge);

		// Every item vector is created here, even for categories that end up with no section,
		// because submitMerge calls size() on each of them.
		displayNameItems = new Vector();

		workPhoneItems = new Vector();

		workEmailItems = new Vector();

		homeAddressItems = new Vector();

		workFaxItems = new Vector();

		workWebItems = new Vector();

		workAddressItems = new Vector();

		mobilePhoneItems = new Vector();

		homeFaxItems = new Vector();

		otherEmailItems = new Vector();

		homePhoneItems = new Vector();

		otherPhoneItems = new Vector();

		otherAddressItems = new Vector();

		homeEmailItems = new Vector();

		organizationItems = new Vector();

		carPhoneItems = new Vector();

		pagerItems = new Vector();

		remarkItems = new Vector();

		nicknameItems = new Vector();
		// The ids come from the "ids" long-array extra of the starting intent.
		ids = this.getIntent().getExtras().getLongArray("ids");

		// After this call the value vectors decide which sections appear; if fewer than two
		// contacts were found they are all empty and the page shows only the merge button and the
		// error dialog.
		loadContacts(ids);
		// 姓名
		if (displayNames.size() != 0) {
			LayoutInflater mInflater = getLayoutInflater();
			contactContainer.addView(buildTitleView("displayname"));
			LinearLayout listLayout = this.createListLayout();
			contactContainer.addView(listLayout);
			for (int i = 0; i < displayNames.size(); i++) {
				// The holder key matches the title key and the listener key of the same section.
				MergeItemHolder holder = new MergeItemHolder(this, displayNames.get(i), mInflater, "displayname");
				displayNameItems.add(holder);

				// The id is the holder's index, the same index submitMerge uses to reach
				// displayNameIds.
				holder.setItemId(i);
				// Names are distinct, so only index 0 matches: the first name met starts checked,
				// and its contact is the one kept unless the user picks another.
				if (((String) displayNames.get(i)).equals(((String) displayNames.get(0)))) {

					holder.setChecked(true);
				}
				holder.setItemClickListener(displayNameListener);
				listLayout.addView(holder.itemView);
				// Dividers go only between rows, never after the last one.
				if (i != displayNames.size() - 1) {

					listLayout.addView(this.createDividerView());
				}
			}

		}

		// 昵称
		if (nicknames.size() != 0) {
			LayoutInflater mInflater = getLayoutInflater();
			contactContainer.addView(buildTitleView("nickname"));
			LinearLayout listLayout = this.createListLayout();
			contactContainer.addView(listLayout);
			for (int i = 0; i < nicknames.size(); i++) {
				MergeItemHolder holder = new MergeItemHolder(this, nicknames.get(i), mInflater, "nickname");
				nicknameItems.add(holder);

				holder.setItemId(i);
				holder.setItemClickListener(nicknameListener);
				// Index 0 always matches itself and starts checked; other entries start checked
				// only if NicknameEntry.equals reports them equal to it.
				if (((NicknameEntry) nicknames.get(i)).equals(((NicknameEntry) nicknames.get(0)))) {

					holder.setChecked(true);
				}

				listLayout.addView(holder.itemView);
				if (i != nicknames.size() - 1) {

					listLayout.addView(this.createDividerView());
				}
			}

		}

		// 单位电话
		if (workPhoneNumbers.size() != 0) {
			// Phone sections call no setChecked, so every number starts unchecked and is kept
			// unless the user checks it.
			LayoutInflater mInflater = getLayoutInflater();
			contactContainer.addView(buildTitleView("workphonenumber"));
			LinearLayout listLayout = this.createListLayout();
			contactContainer.addView(listLayout);
			for (int i = 0; i < workPhoneNumbers.size(); i++) {
				MergeItemHolder holder = new MergeItemHolder(this, workPhoneNumbers.get(i), mInflater, "workphonenumber");
				workPhoneItems.add(holder);

				holder.setItemId(i);
				holder.setItemClickListener(workPhoneListener);
				listLayout.addView(holder.itemView);
				if (i != workPhoneNumbers.size() - 1) {

					listLayout.addView(this.createDividerView());
				}
			}

		}

		// 住宅电话
		if (homePhoneNumbers.size() != 0) {
			LayoutInflater mInflater = getLayoutInflater();
			contactContainer.addView(buildTitleView("homephonenumber"));
			LinearLayout listLayout = this.createListLayout();
			contactContainer.addView(listLayout);
			for (int i = 0; i < homePhoneNumbers.size(); i++) {

				MergeItemHolder holder = new MergeItemHolder(this, homePhoneNumbers.get(i), mInflater, "homephonenumber");
				homePhoneItems.add(holder);

				holder.setItemId(i);

				holder.setItemClickListener(homePhoneListener);
				listLayout.addView(holder.itemView);
				if (i != homePhoneNumbers.size() - 1) {

					listLayout.addView(this.createDividerView());
				}
			}

		}

		// 单位传真
		if (workFaxNumbers.size() != 0) {
			LayoutInflater mInflater = getLayoutInflater();
			contactContainer.addView(buildTitleView("phoneworkfax"));
			LinearLayout listLayout = this.createListLayout();
			contactContainer.addView(listLayout);
			for (int i = 0; i < workFaxNumbers.size(); i++) {
				MergeItemHolder holder = new MergeItemHolder(this, workFaxNumbers.get(i), mInflater, "phoneworkfax");
				workFaxItems.add(holder);

				holder.setItemId(i);
				holder.setItemClickListener(phoneWorkFaxListener);
				listLayout.addView(holder.itemView);
				if (i != workFaxNumbers.size() - 1) {

					listLayout.addView(this.createDividerView());
				}
			}

		}

		// 住宅传真
		if (homeFaxNumbers.size() != 0) {
			LayoutInflater mInflater = getLayoutInflater();
			contactContainer.addView(buildTitleView("phonehomefax"));
			LinearLayout listLayout = this.createListLayout();
			contactContainer.addView(listLayout);
			for (int i = 0; i < homeFaxNumbers.size(); i++) {
				MergeItemHolder holder = new MergeItemHolder(this, homeFaxNumbers.get(i), mInflater, "phonehomefax");
				homeFaxItems.add(holder);
				holder.setItemId(i);
				holder.setItemClickListener(phoneHomeFaxListener);
				listLayout.addView(holder.itemView);
				if (i != homeFaxNumbers.size() - 1) {

					listLayout.addView(this.createDividerView());
				}
			}

		}

		// 手机
		if (mobilePhoneNumbers.size() != 0) {
			LayoutInflater mInflater = getLayoutInflater();
			contactContainer.addView(buildTitleView("phonemoblienumber"));
			LinearLayout listLayout = this.createListLayout();
			contactContainer.addView(listLayout);
			for (int i = 0; i < mobilePhoneNumbers.size(); i++) {
				MergeItemHolder holder = new MergeItemHolder(this, mobilePhoneNumbers.get(i), mInflater, "phonemoblienumber");
				mobilePhoneItems.add(holder);
				holder.setItemClickListener(mobilePhoneListener);
				holder.setItemId(i);
				listLayout.addView(holder.itemView);
				if (i != mobilePhoneNumbers.size() - 1) {

					listLayout.addView(this.createDividerView());
				}
			}

		}

		// 其他电话
		if (otherPhoneNumbers.size() != 0) {
			LayoutInflater mInflater = getLayoutInflater();
			contactContainer.addView(buildTitleView("phoneothernumber"));
			LinearLayout listLayout = this.createListLayout();
			contactContainer.addView(listLayout);
			for (int i = 0; i < otherPhoneNumbers.size(); i++) {
				MergeItemHolder holder = new MergeItemHolder(this, otherPhoneNumbers.get(i), mInflater, "phoneothernumber");
				otherPhoneItems.add(holder);

				holder.setItemId(i);
				holder.setItemClickListener(phoneOtherListener);
				listLayout.addView(holder.itemView);
				if (i != otherPhoneNumbers.size() - 1) {

					listLayout.addView(this.createDividerView());
				}
			}

		}

		// 汽车电话
		if (carPhoneNumbers.size() != 0) {
			LayoutInflater mInflater = getLayoutInflater();
			contactContainer.addView(buildTitleView("phonecarnumber"));
			LinearLayout listLayout = this.createListLayout();
			contactContainer.addView(listLayout);
			for (int i = 0; i < carPhoneNumbers.size(); i++) {
				MergeItemHolder holder = new MergeItemHolder(this, carPhoneNumbers.get(i), mInflater, "phonecarnumber");
				carPhoneItems.add(holder);

				holder.setItemId(i);

				holder.setItemClickListener(phoneCarListener);
				listLayout.addView(holder.itemView);
				if (i != carPhoneNumbers.size() - 1) {

					listLayout.addView(this.createDividerView());
				}
			}

		}

		// 传呼
		if (pagerNumbers.size() != 0) {
			LayoutInflater mInflater = getLayoutInflater();
			contactContainer.addView(buildTitleView("pagernumber"));
			LinearLayout listLayout = this.createListLayout();
			contactContainer.addView(listLayout);
			for (int i = 0; i < pagerNumbers.size(); i++) {
				MergeItemHolder holder = new MergeItemHolder(this, pagerNumbers.get(i), mInflater, "pagernumber");
				pagerItems.add(holder);
				holder.setItemId(i);
				holder.setItemClickListener(pagerListener);
				listLayout.addView(holder.itemView);
				if (i != pagerNumbers.size() - 1) {

					listLayout.addView(this.createDividerView());
				}
			}

		}

		// 单位邮箱
		if (workEmails.size() != 0) {
			LayoutInflater mInflater = getLayoutInflater();
			contactContainer.addView(buildTitleView("emailworkaddress"));
			LinearLayout listLayout = this.createListLayout();
			contactContainer.addView(listLayout);
			for (int i = 0; i < workEmails.size(); i++) {
				MergeItemHolder holder = new MergeItemHolder(this, workEmails.get(i), mInflater, "emailworkaddress");
				workEmailItems.add(holder);

				holder.setItemId(i);
				holder.setItemClickListener(emailWorkListener);
				listLayout.addView(holder.itemView);
				if (i != workEmails.size() - 1) {

					listLayout.addView(this.createDividerView());
				}
			}

		}

		// 住宅邮箱
		if (homeEmails.size() != 0) {
			LayoutInflater mInflater = getLayoutInflater();
			contactContainer.addView(buildTitleView("homeemail"));
			LinearLayout listLayout = this.createListLayout();
			contactContainer.addView(listLayout);
			for (int i = 0; i < homeEmails.size(); i++) {
				MergeItemHolder holder = new MergeItemHolder(this, homeEmails.get(i), mInflater, "homeemail");
				homeEmailItems.add(holder);

				holder.setItemId(i);

				holder.setItemClickListener(homeEmailListener);
				listLayout.addView(holder.itemView);
				if (i != homeEmails.size() - 1) {

					listLayout.addView(this.createDividerView());
				}
			}

		}

		// 其他邮箱
		if (otherEmails.size() != 0) {
			LayoutInflater mInflater = getLayoutInflater();
			contactContainer.addView(buildTitleView("otheremial"));
			LinearLayout listLayout = this.createListLayout();
			contactContainer.addView(listLayout);
			for (int i = 0; i < otherEmails.size(); i++) {
				MergeItemHolder holder = new MergeItemHolder(this, otherEmails.get(i), mInflater, "otheremial");
				otherEmailItems.add(holder);

				holder.setItemId(i);
				holder.setItemClickListener(otherEmailListener);
				listLayout.addView(holder.itemView);
				if (i != otherEmails.size() - 1) {

					listLayout.addView(this.createDividerView());
				}
			}

		}

		// 工作地址
		if (workAddresses.size() != 0) {
			LayoutInflater mInflater = getLayoutInflater();
			contactContainer.addView(buildTitleView("workaddress"));
			LinearLayout listLayout = this.createListLayout();
			contactContainer.addView(listLayout);
			for (int i = 0; i < workAddresses.size(); i++) {
				MergeItemHolder holder = new MergeItemHolder(this, workAddresses.get(i), mInflater, "workaddress");
				workAddressItems.add(holder);

				holder.setItemId(i);

				holder.setItemClickListener(workAddressListener);

				// The first work address always starts checked; a later one does too only when
				// AddressInfo.equals reports it equal to the first.
				if (((AddressInfo) workAddresses.get(i)).equals(((AddressInfo) workAddresses.get(0)))) {

					holder.setChecked(true);
				}

				listLayout.addView(holder.itemView);
				if (i != workAddresses.size() - 1) {

					listLayout.addView(this.createDividerView());
				}
			}

		}

		// 家庭地址
		if (homeAddresses.size() != 0) {
			LayoutInflater mInflater = getLayoutInflater();
			contactContainer.addView(buildTitleView("homeaddress"));
			LinearLayout listLayout = this.createListLayout();
			contactContainer.addView(listLayout);
			for (int i = 0; i < homeAddresses.size(); i++) {
				MergeItemHolder holder = new MergeItemHolder(this, homeAddresses.get(i), mInflater, "homeaddress");
				homeAddressItems.add(holder);

				holder.setItemId(i);
				holder.setItemClickListener(homeAddressListener);
				// Same default as work addresses: the first home address starts checked.
				if (((AddressInfo) homeAddresses.get(i)).equals(((AddressInfo) homeAddresses.get(0)))) {

					holder.setChecked(true);
				}
				listLayout.addView(holder.itemView);
				if (i != homeAddresses.size() - 1) {

					listLayout.addView(this.createDividerView());
				}
			}

		}

		// 其他地址
		if (otherAddresses.size() != 0) {
			LayoutInflater mInflater = getLayoutInflater();
			contactContainer.addView(buildTitleView("otheraddress"));
			LinearLayout listLayout = this.createListLayout();
			contactContainer.addView(listLayout);
			for (int i = 0; i < otherAddresses.size(); i++) {
				MergeItemHolder holder = new MergeItemHolder(this, otherAddresses.get(i), mInflater, "otheraddress");
				otherAddressItems.add(holder);
				holder.setItemId(i);
				holder.setItemClickListener(otherAddressListener);
				// Same default rule for other addresses: index 0 starts checked.
				if (((AddressInfo) otherAddresses.get(i)).equals(((AddressInfo) otherAddresses.get(0)))) {

					holder.setChecked(true);
				}

				listLayout.addView(holder.itemView);
				if (i != otherAddresses.size() - 1) {

					listLayout.addView(this.createDividerView());
				}
			}

		}

		// 可能的单位网页
		if (workWebs.size() != 0) {
			LayoutInflater mInflater = getLayoutInflater();
			contactContainer.addView(buildTitleView("workweb"));
			LinearLayout listLayout = this.createListLayout();
			contactContainer.addView(listLayout);
			for (int i = 0; i < workWebs.size(); i++) {
				MergeItemHolder holder = new MergeItemHolder(this, workWebs.get(i), mInflater, "workweb");
				workWebItems.add(holder);

				holder.setItemId(i);
				holder.setItemClickListener(workWebListener);
				// URLs were deduplicated with equals, so only index 0 equals the first entry and
				// only it starts checked.
				if (((String) workWebs.get(i)).equals(((String) workWebs.get(0)))) {

					holder.setChecked(true);
				}
				listLayout.addView(holder.itemView);
				if (i != workWebs.size() - 1) {

					listLayout.addView(this.createDividerView());
				}
			}

		}

		// 可能的单位和职务
		if (organizations.size() != 0) {
			LayoutInflater mInflater = getLayoutInflater();
			contactContainer.addView(buildTitleView("orgnization"));
			LinearLayout listLayout = this.createListLayout();
			contactContainer.addView(listLayout);
			for (int i = 0; i < organizations.size(); i++) {
				MergeItemHolder holder = new MergeItemHolder(this, organizations.get(i), mInflater, "orgnization");
				organizationItems.add(holder);

				holder.setItemId(i);
				holder.setItemClickListener(organizationListener);
				// Index 0 starts checked; others only if OrganizationEntry.equals reports them
				// equal to it.
				if (((OrganizationEntry) organizations.get(i)).equals(((OrganizationEntry) organizations.get(0)))) {

					holder.setChecked(true);
				}
				listLayout.addView(holder.itemView);
				if (i != organizations.size() - 1) {

					listLayout.addView(this.createDividerView());
				}
			}

		}

		// 备注
		if (remarks.size() != 0) {
			LayoutInflater mInflater = getLayoutInflater();
			contactContainer.addView(buildTitleView("remark"));
			LinearLayout listLayout = this.createListLayout();
			contactContainer.addView(listLayout);
			for (int i = 0; i < remarks.size(); i++) {
				MergeItemHolder holder = new MergeItemHolder(this, remarks.get(i), mInflater, "remark");
				remarkItems.add(holder);

				holder.setItemId(i);
				holder.setItemClickListener(remarkListener);
				// Notes are distinct strings, so only the first one starts checked.
				if (((String) remarks.get(i)).equals(((String) remarks.get(0)))) {

					holder.setChecked(true);
				}
				listLayout.addView(holder.itemView);
				if (i != remarks.size() - 1) {

					listLayout.addView(this.createDividerView());
				}
			}

		}
	}

	/**
	 * Builds the vertical container that holds one section's rows and dividers, matching the
	 * parent's width and wrapping its content's height.
	 */
	private LinearLayout createListLayout() {
		LinearLayout listLayout = new LinearLayout(this);
		// 设置LayoutParams(FILL_PARENT, WRAP_CONTENT)
		ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		listLayout.setLayoutParams(lp);
		// 设置Layout背景
		listLayout.setBackgroundResource(R.drawable.list_bg);
		// 设置Layout排列方式为Vertical
		listLayout.setOrientation(LinearLayout.VERTICAL);
		return listLayout;
	}

	/**
	 * Only this helper makes dividers; each section calls it between rows, so a section with one
	 * row gets none.
	 */
	private View createDividerView() {
		ImageView doverImage = new ImageView(this);
		doverImage.setBackgroundResource(R.drawable.list_line);
		return doverImage;
	}

	/**
	 * 对各种点击事件的相应
	 */
	@Override
	public void onClick(View v) {
		// Only the merge button is handled; clicks from any other view id fall through with no
		// effect.
		switch (v.getId()) {
		case R.id.merge_btn:
			AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(this);
			confirmBuilder.setTitle(R.string.merge);
			confirmBuilder.setMessage(R.string.merge_sure);
			// The confirmation dialog can be dismissed with back, unlike the error dialog in
			// loadContacts.
			confirmBuilder.setCancelable(true);

			// The confirm and cancel handlers each receive this activity.
			confirmBuilder.setPositiveButton(R.string.sure, new MergeConfirmListener(MergeContactActivity.this));
			confirmBuilder.setNegativeButton(R.string.cancel, new MergeCancelListener(MergeContactActivity.this));
			AlertDialog confirmAlert = confirmBuilder.create();
			confirmAlert.show();
			break;
		}

	}

}
