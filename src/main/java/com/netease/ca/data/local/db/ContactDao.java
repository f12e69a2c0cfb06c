/*
 * Reads and writes the device's contacts through the Android contacts provider, and keeps sync
 * bookkeeping in a local SQLite database opened through DatabaseHelper. That database holds sync
 * accounts with their keys, a server table pairing raw contact ids with server ids and versions
 * per sync account, sync history, backups and a pinyin search index. Contacts move between
 * provider rows and Contact objects in one shape: applyDataRow folds each data row into a Contact
 * by mimetype, and the two appendInsertOps builders turn a Contact back into data-row inserts.
 * Provider writes are collected as ContentProviderOperation lists and sent with applyBatch, while
 * local tables are written with compiled statements inside a transaction. The only instance state
 * is the context; each database method opens its own database and closes it before returning.
 */
package com.netease.ca.data.local.db;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContactsEntity;
import android.provider.ContactsContract.SyncState;
import android.text.TextUtils;

import com.netease.ca.app.CaApp;
import com.netease.ca.data.model.AccountInfo;
import com.netease.ca.data.model.Account;
import com.netease.ca.data.model.AccountRecord;
import com.netease.ca.data.model.AddressInfo;
import com.netease.ca.data.model.AppEntry;
import com.netease.ca.data.model.AppItem;
import com.netease.ca.data.model.BackupEntry;
import com.netease.ca.data.model.Contact;
import com.netease.ca.data.model.ContactDetail;
import com.netease.ca.data.model.ContactEntry;
import com.netease.ca.data.model.ContactEvent;
import com.netease.ca.data.model.ContactGroup;
import com.netease.ca.data.model.EmailEntry;
import com.netease.ca.data.model.ImEntry;
import com.netease.ca.data.model.NicknameEntry;
import com.netease.ca.data.model.OrganizationEntry;
import com.netease.ca.data.model.RelationEntry;
import com.netease.ca.data.model.WebsiteEntry;
import com.netease.ca.data.store.AccountStore;
import com.netease.ca.net.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 联系人访问类
 */
public final class ContactDao implements AccountStore
{
  /**
   * Application context from CaApp.getInstance(), fixed when the object is built. It supplies the
   * ContentResolver for provider calls and is passed to a fresh DatabaseHelper in every
   * local-table method.
   */
  private Context context = CaApp.getInstance();

  /** The data rows of one raw contact whose kinds Contact carries, bound by carriedKindArgs. */
  private static final String CARRIED_KINDS = "raw_contact_id=? and mimetype in (?,?,?,?,?,?,?,?,?,?,?)";

  /**
   * Folds one provider data row into contact, choosing the target field by the row's mimetype,
   * compared case-insensitively. The cursor must project mimetype and data1 through data10, as the
   * RawContactsEntity queries in this class do, because every branch reads columns by name. Rows
   * with a null mimetype or a kind not listed here, such as group memberships or photos, leave
   * contact unchanged. So a raw contact with no data rows still yields a Contact holding only id
   * and version.
   */
  private static void applyDataRow(Contact contact, Cursor cursor)
  {
    String type = cursor.getString(cursor.getColumnIndex("mimetype"));
    if (type != null)
    {
      // A structured name row sets single fields rather than appending, so if a raw contact has
      // more than one name row the last one read wins. data1 is the display name, and data2 to
      // data9 are the given, family, prefix, middle, suffix and three phonetic parts, the same
      // columns both insert builders write.
      if (type.equalsIgnoreCase("vnd.android.cursor.item/name"))
      {
        contact.displayName = cursor.getString(cursor.getColumnIndex("data1"));
        contact.givenName = cursor.getString(cursor.getColumnIndex("data2"));
        contact.familyName = cursor.getString(cursor.getColumnIndex("data3"));
        contact.prefix = cursor.getString(cursor.getColumnIndex("data4"));
        contact.middleName = cursor.getString(cursor.getColumnIndex("data5"));
        contact.suffix = cursor.getString(cursor.getColumnIndex("data6"));
        contact.phoneticGivenName = cursor.getString(cursor.getColumnIndex("data7"));
        contact.phoneticMiddleName = cursor.getString(cursor.getColumnIndex("data8"));
        contact.phoneticFamilyName = cursor.getString(cursor.getColumnIndex("data9"));
      }
      else if (type.equalsIgnoreCase("vnd.android.cursor.item/phone_v2"))
      {
        ContactDetail detail = new ContactDetail();
        detail.number = cursor.getString(cursor.getColumnIndex("data1"));
        detail.type = cursor.getInt(cursor.getColumnIndex("data2"));
        detail.label = cursor.getString(cursor.getColumnIndex("data3"));
        // Each multi-valued kind grows its array by one on every row. A new array one longer is
        // made, old entries are copied to the same indexes and the new entry goes last, so entries
        // keep cursor order. Example: with two phones already held, tmp has length 3; slots 0 and
        // 1 get the old phones and slot 2 gets detail.
        if (contact.phones != null)
        {
          ContactDetail[] tmp = new ContactDetail[contact.phones.length + 1];
          for (int i = 0; i < tmp.length; i++)
          {
            if (i == tmp.length - 1)
            {
              tmp[i] = detail;
            }
            else
            {
              tmp[i] = contact.phones[i];
            }
          }
          contact.phones = tmp;
        }
        else
        {
          // First row of this kind: a one-element array replaces null, so code reading the contact
          // sees null, not an empty array, for kinds that had no rows.
          contact.phones = new ContactDetail[]
          { detail };
        }
      }
      else if (type.equalsIgnoreCase("vnd.android.cursor.item/email_v2"))
      {
        EmailEntry entry = new EmailEntry();
        entry.address = cursor.getString(cursor.getColumnIndex("data1"));
        entry.type = cursor.getInt(cursor.getColumnIndex("data2"));
        entry.label = cursor.getString(cursor.getColumnIndex("data3"));
        if (contact.emails != null)
        {
          EmailEntry[] tmp = new EmailEntry[contact.emails.length + 1];
          for (int i = 0; i < tmp.length; i++)
          {
            if (i == tmp.length - 1)
            {
              tmp[i] = entry;
            }
            else
            {
              tmp[i] = contact.emails[i];
            }
          }
          contact.emails = tmp;
        }
        else
        {
          contact.emails = new EmailEntry[]
          { entry };
        }
      }
      else if (type.equalsIgnoreCase("vnd.android.cursor.item/im"))
      {
        ImEntry entry = new ImEntry();
        entry.data = cursor.getString(cursor.getColumnIndex("data1"));
        entry.type = cursor.getInt(cursor.getColumnIndex("data2"));
        entry.label = cursor.getString(cursor.getColumnIndex("data3"));
        // IM rows also carry the protocol code in data5 and a custom protocol name in data6; data4
        // is neither read here nor written by the builders.
        entry.protocol = cursor.getInt(cursor.getColumnIndex("data5"));
        entry.customProtocol = cursor.getString(cursor.getColumnIndex("data6"));
        if (contact.ims != null)
        {
          ImEntry[] tmp = new ImEntry[contact.ims.length + 1];
          for (int i = 0; i < tmp.length; i++)
          {
            if (i == tmp.length - 1)
            {
              tmp[i] = entry;
            }
            else
            {
              tmp[i] = contact.ims[i];
            }
          }
          contact.ims = tmp;
        }
        else
        {
          contact.ims = new ImEntry[]
          { entry };
        }
      }
      else if (type.equalsIgnoreCase("vnd.android.cursor.item/postal-address_v2"))
      {
        // Postal rows use all ten columns: formatted address, type and label, then street, PO box,
        // neighborhood, city, region, postcode and country. The builders write them back in the
        // same order.
        AddressInfo entry = new AddressInfo();
        entry.formattedAddress = cursor.getString(cursor.getColumnIndex("data1"));
        entry.type = cursor.getInt(cursor.getColumnIndex("data2"));
        entry.label = cursor.getString(cursor.getColumnIndex("data3"));
        entry.street = cursor.getString(cursor.getColumnIndex("data4"));
        entry.pobox = cursor.getString(cursor.getColumnIndex("data5"));
        entry.neighborhood = cursor.getString(cursor.getColumnIndex("data6"));
        entry.city = cursor.getString(cursor.getColumnIndex("data7"));
        entry.region = cursor.getString(cursor.getColumnIndex("data8"));
        entry.postcode = cursor.getString(cursor.getColumnIndex("data9"));
        entry.country = cursor.getString(cursor.getColumnIndex("data10"));
        if (contact.addresses != null)
        {
          AddressInfo[] tmp = new AddressInfo[contact.addresses.length + 1];
          for (int i = 0; i < tmp.length; i++)
          {
            if (i == tmp.length - 1)
            {
              tmp[i] = entry;
            }
            else
            {
              tmp[i] = contact.addresses[i];
            }
          }
          contact.addresses = tmp;
        }
        else
        {
          contact.addresses = new AddressInfo[]
          { entry };
        }
      }
      else if (type.equalsIgnoreCase("vnd.android.cursor.item/organization"))
      {
        // Organization rows likewise map all ten data columns, from company in data1 to
        // phoneticNameStyle in data10, read as a string.
        OrganizationEntry entry = new OrganizationEntry();
        entry.company = cursor.getString(cursor.getColumnIndex("data1"));
        entry.type = cursor.getInt(cursor.getColumnIndex("data2"));
        entry.label = cursor.getString(cursor.getColumnIndex("data3"));
        entry.title = cursor.getString(cursor.getColumnIndex("data4"));
        entry.department = cursor.getString(cursor.getColumnIndex("data5"));
        entry.jobDescription = cursor.getString(cursor.getColumnIndex("data6"));
        entry.symbol = cursor.getString(cursor.getColumnIndex("data7"));
        entry.phoneticName = cursor.getString(cursor.getColumnIndex("data8"));
        entry.officeLocation = cursor.getString(cursor.getColumnIndex("data9"));
        entry.phoneticNameStyle = cursor.getString(cursor.getColumnIndex("data10"));
        if (contact.organizations != null)
        {
          OrganizationEntry[] tmp = new OrganizationEntry[contact.organizations.length + 1];
          for (int i = 0; i < tmp.length; i++)
          {
            if (i == tmp.length - 1)
            {
              tmp[i] = entry;
            }
            else
            {
              tmp[i] = contact.organizations[i];
            }
          }
          contact.organizations = tmp;
        }
        else
        {
          contact.organizations = new OrganizationEntry[]
          { entry };
        }
      }
      else if (type.equalsIgnoreCase("vnd.android.cursor.item/contact_event"))
      {
        ContactEvent evt = new ContactEvent();
        // The event date is kept as the raw string stored in data1; no parsing or format check
        // happens here.
        evt.startDate = cursor.getString(cursor.getColumnIndex("data1"));
        evt.type = cursor.getInt(cursor.getColumnIndex("data2"));
        evt.label = cursor.getString(cursor.getColumnIndex("data3"));
        if (contact.events != null)
        {
          ContactEvent[] tmp = new ContactEvent[contact.events.length + 1];
          for (int i = 0; i < tmp.length; i++)
          {
            if (i == tmp.length - 1)
            {
              tmp[i] = evt;
            }
            else
            {
              tmp[i] = contact.events[i];
            }
          }
          contact.events = tmp;
        }
        else
        {
          contact.events = new ContactEvent[]
          { evt };
        }
      }
      else if (type.equalsIgnoreCase("vnd.android.cursor.item/relation"))
      {
        RelationEntry entry = new RelationEntry();
        entry.name = cursor.getString(cursor.getColumnIndex("data1"));
        entry.type = cursor.getInt(cursor.getColumnIndex("data2"));
        entry.label = cursor.getString(cursor.getColumnIndex("data3"));
        if (contact.relations != null)
        {
          RelationEntry[] tmp = new RelationEntry[contact.relations.length + 1];
          for (int i = 0; i < tmp.length; i++)
          {
            if (i == tmp.length - 1)
            {
              tmp[i] = entry;
            }
            else
            {
              tmp[i] = contact.relations[i];
            }
          }
          contact.relations = tmp;
        }
        else
        {
          contact.relations = new RelationEntry[]
          { entry };
        }
      }
      else if (type.equalsIgnoreCase("vnd.android.cursor.item/note"))
      {
        // Notes hold only data1, so they are gathered as plain strings rather than entry objects;
        // a note row with a null body adds a null element.
        String note = cursor.getString(cursor.getColumnIndex("data1"));

        if (contact.notes != null)
        {
          String[] tmp = new String[contact.notes.length + 1];
          for (int i = 0; i < tmp.length; i++)
          {
            if (i == tmp.length - 1)
            {
              tmp[i] = note;
            }
            else
            {
              tmp[i] = contact.notes[i];
            }
          }
          contact.notes = tmp;
        }
        else
        {
          contact.notes = new String[]
          { note };
        }
      }
      else if (type.equalsIgnoreCase("vnd.android.cursor.item/nickname"))
      {
        NicknameEntry entry = new NicknameEntry();
        entry.name = cursor.getString(cursor.getColumnIndex("data1"));
        entry.type = cursor.getInt(cursor.getColumnIndex("data2"));
        entry.label = cursor.getString(cursor.getColumnIndex("data3"));
        if (contact.nicknames != null)
        {
          NicknameEntry[] tmp = new NicknameEntry[contact.nicknames.length + 1];
          for (int i = 0; i < tmp.length; i++)
          {
            if (i == tmp.length - 1)
            {
              tmp[i] = entry;
            }
            else
            {
              tmp[i] = contact.nicknames[i];
            }
          }
          contact.nicknames = tmp;
        }
        else
        {
          contact.nicknames = new NicknameEntry[]
          { entry };
        }
      }
      else if (type.equalsIgnoreCase("vnd.android.cursor.item/website"))
      {
        WebsiteEntry entry = new WebsiteEntry();
        entry.url = cursor.getString(cursor.getColumnIndex("data1"));
        entry.type = cursor.getInt(cursor.getColumnIndex("data2"));
        entry.label = cursor.getString(cursor.getColumnIndex("data3"));
        if (contact.websites != null)
        {
          WebsiteEntry[] tmp = new WebsiteEntry[contact.websites.length + 1];
          for (int i = 0; i < tmp.length; i++)
          {
            if (i == tmp.length - 1)
            {
              tmp[i] = entry;
            }
            else
            {
              tmp[i] = contact.websites[i];
            }
          }
          contact.websites = tmp;
        }
        else
        {
          contact.websites = new WebsiteEntry[]
          { entry };
        }
      }
    }
  }

  /**
   * Appends the operations that create the data rows of a contact whose raw contact is inserted
   * earlier in the same batch. withValueBackReference makes raw_contact_id the id returned by the
   * operation at rawContactIndex. That index must therefore point at the RawContacts insert within
   * the list actually passed to applyBatch. The name row is always added, even when every name
   * field is null; each other kind adds one row per array element and nothing for a null or empty
   * array.
   */
  private static void appendInsertOpsByIndex(ArrayList list, int rawContactIndex, Contact contact)
  {
    ContentProviderOperation.Builder cpob = null;
    // Every operation built here is flagged withYieldAllowed(true), which lets the provider use it
    // as a yield point while applying a long batch. Example of the count a contact adds: two
    // phones and one email give the name row plus three more, four operations.
    cpob = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference("raw_contact_id", rawContactIndex).withValue("mimetype", "vnd.android.cursor.item/name").withValue("data1", contact.displayName).withValue("data2", contact.givenName).withValue("data3", contact.familyName)
        .withValue("data4", contact.prefix).withValue("data5", contact.middleName).withValue("data6", contact.suffix).withValue("data7", contact.phoneticGivenName).withValue("data8", contact.phoneticMiddleName).withValue("data9", contact.phoneticFamilyName);
    list.add(cpob.withYieldAllowed(true).build());

    // Kinds are appended in a fixed order: name, phones, emails, IMs, addresses, organizations,
    // events, relations, notes, nicknames, websites. applyDataRow reads them back in whatever
    // order the cursor returns.
    if (contact.phones != null && contact.phones.length > 0)
    {

      for (int i = 0; i < contact.phones.length; i++)
      {
        // Phone rows store the number in data1, the type code in data2 and the label in data3, the
        // same columns applyDataRow reads back.
        cpob = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference("raw_contact_id", rawContactIndex).withValue("mimetype", "vnd.android.cursor.item/phone_v2");
        ContactDetail detail = contact.phones[i];
        cpob.withValue("data1", detail.number);
        cpob.withValue("data2", Integer.valueOf(detail.type));
        cpob.withValue("data3", detail.label);
        list.add(cpob.withYieldAllowed(true).build());
      }

    }

    if (contact.emails != null && contact.emails.length > 0)
    {

      for (int i = 0; i < contact.emails.length; i++)
      {
        cpob = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference("raw_contact_id", rawContactIndex).withValue("mimetype", "vnd.android.cursor.item/email_v2");
        EmailEntry email = contact.emails[i];
        cpob.withValue("data1", email.address);
        cpob.withValue("data2", Integer.valueOf(email.type));
        cpob.withValue("data3", email.label);
        list.add(cpob.withYieldAllowed(true).build());
      }

    }

    if (contact.ims != null && contact.ims.length > 0)
    {
      for (int i = 0; i < contact.ims.length; i++)
      {
        // IM rows add protocol in data5 and customProtocol in data6 after the three columns shared
        // with the other typed kinds.
        cpob = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference("raw_contact_id", rawContactIndex).withValue("mimetype", "vnd.android.cursor.item/im");
        ImEntry email = contact.ims[i];
        cpob.withValue("data1", email.data);
        cpob.withValue("data2", Integer.valueOf(email.type));
        cpob.withValue("data3", email.label);
        cpob.withValue("data5", Integer.valueOf(email.protocol));
        cpob.withValue("data6", email.customProtocol);
        list.add(cpob.withYieldAllowed(true).build());
      }
    }

    if (contact.addresses != null && contact.addresses.length > 0)
    {
      for (int i = 0; i < contact.addresses.length; i++)
      {
        cpob = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference("raw_contact_id", rawContactIndex).withValue("mimetype", "vnd.android.cursor.item/postal-address_v2");
        AddressInfo address = contact.addresses[i];
        cpob.withValue("data1", address.formattedAddress);
        cpob.withValue("data2", Integer.valueOf(address.type));
        cpob.withValue("data3", address.label);
        cpob.withValue("data4", address.street);
        cpob.withValue("data5", address.pobox);
        cpob.withValue("data6", address.neighborhood);
        cpob.withValue("data7", address.city);
        cpob.withValue("data8", address.region);
        cpob.withValue("data9", address.postcode);
        cpob.withValue("data10", address.country);
        list.add(cpob.withYieldAllowed(true).build());
      }

    }

    if (contact.organizations != null && contact.organizations.length > 0)
    {
      for (int i = 0; i < contact.organizations.length; i++)
      {
        cpob = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference("raw_contact_id", rawContactIndex).withValue("mimetype", "vnd.android.cursor.item/organization");
        OrganizationEntry entry = contact.organizations[i];
        cpob.withValue("data1", entry.company);
        cpob.withValue("data2", Integer.valueOf(entry.type));
        cpob.withValue("data3", entry.label);
        cpob.withValue("data4", entry.title);
        cpob.withValue("data5", entry.department);
        cpob.withValue("data6", entry.jobDescription);
        cpob.withValue("data7", entry.symbol);
        cpob.withValue("data8", entry.phoneticName);
        cpob.withValue("data9", entry.officeLocation);
        cpob.withValue("data10", entry.phoneticNameStyle);
        list.add(cpob.withYieldAllowed(true).build());
      }

    }

    if (contact.events != null && contact.events.length > 0)
    {
      for (int i = 0; i < contact.events.length; i++)
      {
        cpob = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference("raw_contact_id", rawContactIndex).withValue("mimetype", "vnd.android.cursor.item/contact_event");
        ContactEvent event = contact.events[i];
        cpob.withValue("data1", event.startDate);
        cpob.withValue("data2", Integer.valueOf(event.type));
        cpob.withValue("data3", event.label);
        list.add(cpob.withYieldAllowed(true).build());
      }

    }

    if (contact.relations != null && contact.relations.length > 0)
    {
      for (int i = 0; i < contact.relations.length; i++)
      {

        cpob = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference("raw_contact_id", rawContactIndex).withValue("mimetype", "vnd.android.cursor.item/relation");
        RelationEntry relation = contact.relations[i];
        cpob.withValue("data1", relation.name);
        cpob.withValue("data2", Integer.valueOf(relation.type));
        cpob.withValue("data3", relation.label);
        list.add(cpob.withYieldAllowed(true).build());
      }

    }

    if (contact.notes != null && contact.notes.length > 0)
    {
      for (int i = 0; i < contact.notes.length; i++)
      {
        // Each note string becomes its own note row holding only data1.
        cpob = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference("raw_contact_id", rawContactIndex).withValue("mimetype", "vnd.android.cursor.item/note");
        cpob.withValue("data1", contact.notes[i]);
        list.add(cpob.withYieldAllowed(true).build());
      }

    }

    if (contact.nicknames != null && contact.nicknames.length > 0)
    {
      for (int i = 0; i < contact.nicknames.length; i++)
      {
        cpob = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference("raw_contact_id", rawContactIndex).withValue("mimetype", "vnd.android.cursor.item/nickname");
        NicknameEntry nickname = contact.nicknames[i];
        cpob.withValue("data1", nickname.name);
        cpob.withValue("data2", Integer.valueOf(nickname.type));
        cpob.withValue("data3", nickname.label);
        list.add(cpob.withYieldAllowed(true).build());
      }

    }

    if (contact.websites != null && contact.websites.length > 0)
    {
      for (int i = 0; i < contact.websites.length; i++)
      {
        cpob = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference("raw_contact_id", rawContactIndex).withValue("mimetype", "vnd.android.cursor.item/website");
        WebsiteEntry website = contact.websites[i];
        cpob.withValue("data1", website.url);
        cpob.withValue("data2", Integer.valueOf(website.type));
        cpob.withValue("data3", website.label);
        list.add(cpob.withYieldAllowed(true).build());
      }

    }
  }

  /**
   * Same rows and column mapping as appendInsertOpsByIndex, but raw_contact_id is the literal id
   * of a raw contact that already exists. Keep both builders, applyDataRow and carriedKindArgs
   * aligned when adding a data kind.
   */
  private static void appendInsertOpsByRawId(ArrayList list, long rawContactId, Contact contact)
  {
    ContentProviderOperation.Builder cpob = null;
    // raw_contact_id is a literal Long here, so these operations do not depend on their position
    // in the list and can share a batch with any others.
    cpob = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValue("raw_contact_id", Long.valueOf(rawContactId)).withValue("mimetype", "vnd.android.cursor.item/name").withValue("data1", contact.displayName).withValue("data2", contact.givenName)
        .withValue("data3", contact.familyName).withValue("data4", contact.prefix).withValue("data5", contact.middleName).withValue("data6", contact.suffix).withValue("data7", contact.phoneticGivenName).withValue("data8", contact.phoneticMiddleName).withValue("data9", contact.phoneticFamilyName);
    list.add(cpob.withYieldAllowed(true).build());

    // A null or empty array adds no rows for that kind. After the delete in updateContact or
    // batchUpdateContacts, that kind is therefore left empty on the raw contact.
    if (contact.phones != null && contact.phones.length > 0)
    {
      for (int i = 0; i < contact.phones.length; i++)
      {

        cpob = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValue("raw_contact_id", Long.valueOf(rawContactId)).withValue("mimetype", "vnd.android.cursor.item/phone_v2");
        ContactDetail detail = contact.phones[i];
        cpob.withValue("data1", detail.number);
        cpob.withValue("data2", Integer.valueOf(detail.type));
        cpob.withValue("data3", detail.label);
        list.add(cpob.withYieldAllowed(true).build());
      }

    }

    if (contact.emails != null && contact.emails.length > 0)
    {
      for (int i = 0; i < contact.emails.length; i++)
      {
        cpob = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValue("raw_contact_id", Long.valueOf(rawContactId)).withValue("mimetype", "vnd.android.cursor.item/email_v2");
        EmailEntry email = contact.emails[i];
        cpob.withValue("data1", email.address);
        cpob.withValue("data2", Integer.valueOf(email.type));
        cpob.withValue("data3", email.label);
        list.add(cpob.withYieldAllowed(true).build());
      }

    }

    if (contact.ims != null && contact.ims.length > 0)
    {
      for (int i = 0; i < contact.ims.length; i++)
      {
        cpob = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValue("raw_contact_id", Long.valueOf(rawContactId)).withValue("mimetype", "vnd.android.cursor.item/im");
        ImEntry email = contact.ims[i];
        cpob.withValue("data1", email.data);
        cpob.withValue("data2", Integer.valueOf(email.type));
        cpob.withValue("data3", email.label);
        cpob.withValue("data5", Integer.valueOf(email.protocol));
        cpob.withValue("data6", email.customProtocol);
        list.add(cpob.withYieldAllowed(true).build());
      }

    }

    if (contact.addresses != null && contact.addresses.length > 0)
    {
      for (int i = 0; i < contact.addresses.length; i++)
      {
        cpob = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValue("raw_contact_id", Long.valueOf(rawContactId)).withValue("mimetype", "vnd.android.cursor.item/postal-address_v2");
        AddressInfo address = contact.addresses[i];
        cpob.withValue("data1", address.formattedAddress);
        cpob.withValue("data2", Integer.valueOf(address.type));
        cpob.withValue("data3", address.label);
        cpob.withValue("data4", address.street);
        cpob.withValue("data5", address.pobox);
        cpob.withValue("data6", address.neighborhood);
        cpob.withValue("data7", address.city);
        cpob.withValue("data8", address.region);
        cpob.withValue("data9", address.postcode);
        cpob.withValue("data10", address.country);
        list.add(cpob.withYieldAllowed(true).build());
      }

    }

    if (contact.organizations != null && contact.organizations.length > 0)
    {
      for (int i = 0; i < contact.organizations.length; i++)
      {
        cpob = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValue("raw_contact_id", Long.valueOf(rawContactId)).withValue("mimetype", "vnd.android.cursor.item/organization");
        OrganizationEntry entry = contact.organizations[i];
        cpob.withValue("data1", entry.company);
        cpob.withValue("data2", Integer.valueOf(entry.type));
        cpob.withValue("data3", entry.label);
        cpob.withValue("data4", entry.title);
        cpob.withValue("data5", entry.department);
        cpob.withValue("data6", entry.jobDescription);
        cpob.withValue("data7", entry.symbol);
        cpob.withValue("data8", entry.phoneticName);
        cpob.withValue("data9", entry.officeLocation);
        cpob.withValue("data10", entry.phoneticNameStyle);
        list.add(cpob.withYieldAllowed(true).build());
      }

    }

    if (contact.events != null && contact.events.length > 0)
    {
      for (int i = 0; i < contact.events.length; i++)
      {
        cpob = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValue("raw_contact_id", Long.valueOf(rawContactId)).withValue("mimetype", "vnd.android.cursor.item/contact_event");
        ContactEvent event = contact.events[i];
        cpob.withValue("data1", event.startDate);
        cpob.withValue("data2", Integer.valueOf(event.type));
        cpob.withValue("data3", event.label);
        list.add(cpob.withYieldAllowed(true).build());
      }

    }

    if (contact.relations != null && contact.relations.length > 0)
    {
      for (int i = 0; i < contact.relations.length; i++)
      {
        cpob = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValue("raw_contact_id", Long.valueOf(rawContactId)).withValue("mimetype", "vnd.android.cursor.item/relation");
        RelationEntry relation = contact.relations[i];
        cpob.withValue("data1", relation.name);
        cpob.withValue("data2", Integer.valueOf(relation.type));
        cpob.withValue("data3", relation.label);
        list.add(cpob.withYieldAllowed(true).build());
      }

    }

    if (contact.notes != null && contact.notes.length > 0)
    {
      for (int i = 0; i < contact.notes.length; i++)
      {
        cpob = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValue("raw_contact_id", Long.valueOf(rawContactId)).withValue("mimetype", "vnd.android.cursor.item/note");
        cpob.withValue("data1", contact.notes[i]);
        list.add(cpob.withYieldAllowed(true).build());
      }

    }

    if (contact.nicknames != null && contact.nicknames.length > 0)
    {
      for (int i = 0; i < contact.nicknames.length; i++)
      {
        cpob = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValue("raw_contact_id", Long.valueOf(rawContactId)).withValue("mimetype", "vnd.android.cursor.item/nickname");
        NicknameEntry nickname = contact.nicknames[i];
        cpob.withValue("data1", nickname.name);
        cpob.withValue("data2", Integer.valueOf(nickname.type));
        cpob.withValue("data3", nickname.label);
        list.add(cpob.withYieldAllowed(true).build());
      }

    }

    if (contact.websites != null && contact.websites.length > 0)
    {
      for (int i = 0; i < contact.websites.length; i++)
      {
        cpob = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValue("raw_contact_id", Long.valueOf(rawContactId)).withValue("mimetype", "vnd.android.cursor.item/website");
        WebsiteEntry website = contact.websites[i];
        cpob.withValue("data1", website.url);
        cpob.withValue("data2", Integer.valueOf(website.type));
        cpob.withValue("data3", website.label);
        list.add(cpob.withYieldAllowed(true).build());
      }

    }
  }

  /**
   * Arguments for CARRIED_KINDS: the raw contact id, then the mimetypes the builders write. Data
   * rows of other kinds, such as group memberships and photos, are not matched.
   */
  private static String[] carriedKindArgs(long rawContactId)
  {
    // Twelve strings: the id fills the raw_contact_id placeholder and the eleven mimetypes fill
    // the eleven placeholders of the in list. Adding a kind means adding both a mimetype here and
    // a ? to CARRIED_KINDS.
    return new String[]
    { String.valueOf(rawContactId), "vnd.android.cursor.item/name", "vnd.android.cursor.item/phone_v2", "vnd.android.cursor.item/email_v2", "vnd.android.cursor.item/im", "vnd.android.cursor.item/postal-address_v2", "vnd.android.cursor.item/organization",
        "vnd.android.cursor.item/contact_event", "vnd.android.cursor.item/relation", "vnd.android.cursor.item/note", "vnd.android.cursor.item/nickname", "vnd.android.cursor.item/website" };
  }

  // 插入一个同步账户, 返回插入id
  @Override
  public final long insertSyncAccount(AccountInfo account)
  {
    // Returns -1 for a null account without opening the database; otherwise the row id from
    // executeInsert, with the insert in its own transaction.
    long id = -1;

    if (account == null)
      return id;

    SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
    db.beginTransaction();

    StringBuilder sb = new StringBuilder(0);
    // With INSERT OR ROLLBACK, a constraint conflict rolls back the surrounding transaction, and
    // the failure surfaces as an exception from executeInsert.
    sb.append("INSERT OR ROLLBACK INTO ");
    sb.append("syncaccount");
    sb.append("(");
    sb.append("account_name");
    sb.append(",");
    sb.append("account_type");
    sb.append(",");
    sb.append("mail_account");
    sb.append(",");
    sb.append("deviceid");
    sb.append(",");
    sb.append("synckey");
    sb.append(",");
    sb.append("policykey");
    sb.append(")");
    sb.append(" VALUES(");
    sb.append("?,?,?,?,?,?");
    sb.append(");");

    SQLiteStatement stmt = db.compileStatement(sb.toString());
    // bindString rejects null, so all six AccountInfo strings must be non-null; any null throws
    // IllegalArgumentException before the insert runs.
    stmt.bindString(1, account.accountName);
    stmt.bindString(2, account.accountType);
    stmt.bindString(3, account.mailAccount);
    stmt.bindString(4, account.deviceId);
    stmt.bindString(5, account.syncKey);
    stmt.bindString(6, account.policyKey);

    id = stmt.executeInsert();

    stmt.close();

    db.setTransactionSuccessful();
    db.endTransaction();
    db.close();

    return id;
  }

  // 插入一项备份信息, 返回备份的id
  @Override
  public final long insertBackup(BackupEntry backup)
  {
    // backup must be non-null, and its title, position, accountName and accountType must be
    // non-null for bindString; count is bound as a long. Returns the new backup row id.
    long id = -1;

    SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
    db.beginTransaction();

    StringBuilder sb = new StringBuilder(0);
    sb.append("INSERT OR ROLLBACK INTO ");
    sb.append("backup");
    sb.append("(");
    sb.append("title");
    sb.append(",");
    sb.append("count");
    sb.append(",");
    sb.append("position");
    sb.append(",");
    sb.append("account_name");
    sb.append(",");
    sb.append("account_type");
    sb.append(")");
    sb.append(" VALUES(");
    sb.append("?,?,?,?,?");
    sb.append(");");

    SQLiteStatement stmt = db.compileStatement(sb.toString());
    stmt.bindString(1, backup.title);
    stmt.bindLong(2, backup.count);
    stmt.bindString(3, backup.position);
    stmt.bindString(4, backup.accountName);
    stmt.bindString(5, backup.accountType);

    id = stmt.executeInsert();

    stmt.close();

    db.setTransactionSuccessful();
    db.endTransaction();
    db.close();

    return id;
  }

  /**
   * Searches the local pinyin table by a keyword, a set of raw contact ids, or both. It returns a
   * cursor already moved to its first row and sorted by first_letter ascending. With a null or
   * blank keyword and no ids the selection is null and every row comes back.
   */
  @Override
  public final Cursor queryPinyinMatches(long[] rawContactIds, String keyword)
  {
    SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();

    String selectionByName = null;
    String selectionByIds = null;
    String selection = null;
    String[] selectionArgs = null;

    if (keyword != null && keyword.trim().length() > 0)
    {
      // The keyword is wrapped in % for a substring LIKE on name, first_letter and pinyin, with
      // the same pattern bound three times. It is bound untrimmed even though the blank check
      // trims it. Example: keyword li binds %li% to all three placeholders.
      String pattern = "%" + keyword + "%";
      selectionByName = "name like ? or first_letter like ? or pinyin like ?";
      selectionArgs = new String[]
      { pattern, pattern, pattern };
    }

    if (rawContactIds != null && rawContactIds.length > 0)
    {
      // Ids are written into the SQL as a comma list rather than bound. Example: ids {3, 7} with
      // keyword li give raw_contact_id in (3,7) and (name like ? or first_letter like ? or pinyin
      // like ?).
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < rawContactIds.length; i++)
      {
        if (i > 0)
        {
          sb.append(",");
        }
        sb.append(rawContactIds[i]);
      }
      selectionByIds = sb.toString();
    }

    if (selectionByIds != null)
    {
      if (selectionByName != null)
      {
        selection = "raw_contact_id in (" + selectionByIds + ") and (" + selectionByName + ")";
      }
      else
      {
        selection = "raw_contact_id in (" + selectionByIds + ")";
      }
    }
    else if (selectionByName != null)
    {
      selection = selectionByName;
    }

    Cursor c = db.query("pinyin", new String[]
    { "raw_contact_id", "name", "first_letter" }, selection, selectionArgs, null, null, "first_letter asc");

    c.moveToFirst();
    db.close();
    return c;
  }

  /**
   * 根据ID取得联系人记录
   * 
   * @param rawContactId
   *          联系人ID
   * @return Contact
   */
  @Override
  public final Contact getContactById(long rawContactId)
  {
    // Collects every non-deleted data row of one raw contact from RawContactsEntity, which lists
    // one row per data row, and folds them into a single Contact. id and version come from the
    // first row, since every row repeats them. Returns null when the raw contact does not exist or
    // is marked deleted.
    Contact contact = null;

    ContentResolver resolver = context.getContentResolver();

    // 根据ID获取联系人数据
    Cursor c = resolver.query(RawContactsEntity.CONTENT_URI, new String[]
    { RawContacts._ID, RawContacts.VERSION, RawContactsEntity.MIMETYPE, RawContactsEntity.DATA1, RawContactsEntity.DATA2, RawContactsEntity.DATA3, RawContactsEntity.DATA4, RawContactsEntity.DATA5, RawContactsEntity.DATA6, RawContactsEntity.DATA7, RawContactsEntity.DATA8,
        RawContactsEntity.DATA9, RawContactsEntity.DATA10 }, RawContacts._ID + "=? and " + RawContacts.DELETED + "=?", new String[]
    { String.valueOf(rawContactId), String.valueOf(0) }, null);

    if (c.getCount() != 0)
    {
      c.moveToFirst();
      while (!c.isAfterLast())
      {
        if (contact == null)
        {
          contact = new Contact();
          contact.id = c.getLong(c.getColumnIndex(RawContacts._ID));
          contact.version = c.getInt(c.getColumnIndex(RawContacts.VERSION));
        }
        applyDataRow(contact, c);
        c.moveToNext();
      }
      c.close();

      return contact;
    }
    else
    {
      c.close();
      return null;
    }
  }

  // 根据Id查询服务器联系人信息
  @Override
  public final AccountRecord findServerRecord(long rawContactId, long syncAccountId)
  {
    // Looks up the local server-table row that pairs a raw contact with its server id and version
    // under one sync account. Only the first matching row is read; null is returned when none
    // match or the query gives no cursor.
    SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();

    Cursor c = db.query("server", new String[]
    { "raw_contact_id", "server_id", "version", "sync_account_id" }, "raw_contact_id=? and sync_account_id=?", new String[]
    { Long.toString(rawContactId), Long.toString(syncAccountId) }, null, null, null);

    if (c == null)
    {
      db.close();
      return null;
    }

    c.moveToFirst();
    if (!c.isAfterLast())
    {
      AccountRecord record = new AccountRecord();
      record.rawContactId = c.getLong(c.getColumnIndex("raw_contact_id"));
      record.serverId = c.getString(c.getColumnIndex("server_id"));
      record.version = c.getInt(c.getColumnIndex("version"));
      record.syncAccountId = c.getLong(c.getColumnIndex("sync_account_id"));

      c.close();
      db.close();
      return record;
    }

    c.close();
    db.close();
    return null;
  }

  // 根据ServerId查询服务器联系人信息
  @Override
  public final AccountRecord findServerRecordByServerId(String serverId, long syncAccountId)
  {
    // Same lookup keyed by server id instead of raw contact id, building the same AccountRecord
    // fields. serverId is a bound argument, so it must be non-null.
    SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();

    String selection = "server_id=? and sync_account_id=?";
    String[] args =
    { serverId, Long.toString(syncAccountId) };

    Cursor c = db.query("server", new String[]
    { "raw_contact_id", "server_id", "version", "sync_account_id" }, selection, args, null, null, null);

    if (c == null)
    {
      db.close();
      return null;
    }

    c.moveToFirst();
    if (!c.isAfterLast())
    {
      AccountRecord record = new AccountRecord();
      record.rawContactId = c.getLong(c.getColumnIndex("raw_contact_id"));
      record.serverId = c.getString(c.getColumnIndex("server_id"));
      record.version = c.getInt(c.getColumnIndex("version"));
      record.syncAccountId = c.getLong(c.getColumnIndex("sync_account_id"));

      c.moveToNext();

      c.close();
      db.close();
      return record;
    }

    c.close();
    db.close();
    return null;
  }

  // 根据条件查询同步账户
  @Override
  public final AccountInfo findSyncAccount(String accountName, String accountType, String mailAccount)
  {
    // Finds the sync account row whose name, type and mail account all equal the arguments; all
    // three must be non-null as bound arguments. The returned record copies those three from the
    // arguments, which the selection makes equal to the stored values. It reads id, device id,
    // sync key and policy key from the first matching row.
    SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();

    String selection = "account_name=? and account_type=? and mail_account=?";
    String[] args =
    { accountName, accountType, mailAccount };

    Cursor c = db.query("syncaccount", new String[]
    { "id", "account_name", "account_type", "mail_account", "deviceid", "synckey", "policykey" }, selection, args, null, null, null);

    if (c == null)
    {
      db.close();
      return null;
    }

    c.moveToFirst();
    if (!c.isAfterLast())
    {
      AccountInfo record = new AccountInfo();
      record.id = c.getLong(c.getColumnIndex("id"));
      record.accountName = accountName;
      record.accountType = accountType;
      record.mailAccount = mailAccount;
      record.deviceId = c.getString(c.getColumnIndex("deviceid"));
      record.syncKey = c.getString(c.getColumnIndex("synckey"));
      record.policyKey = c.getString(c.getColumnIndex("policykey"));

      c.close();
      db.close();
      return record;
    }

    c.close();
    db.close();
    return null;
  }

  // 更新同步对应的SyncKey
  @Override
  public final boolean updateSyncKey(long id, String key)
  {
    // A null key returns false without opening the database. Otherwise the method returns true,
    // because execute does not report how many rows matched; an id with no syncaccount row changes
    // nothing yet still reports success.
    if (key == null)
      return false;

    SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
    db.beginTransaction();

    StringBuilder sb = new StringBuilder(0);
    sb.append("UPDATE OR ROLLBACK ");
    sb.append("syncaccount");
    sb.append(" SET ");
    sb.append("synckey");
    sb.append("=?");
    sb.append(" WHERE ");
    sb.append("id");
    sb.append("=?;");

    SQLiteStatement stmt = db.compileStatement(sb.toString());
    stmt.bindString(1, key);
    stmt.bindLong(2, id);
    stmt.execute();
    stmt.close();

    db.setTransactionSuccessful();
    db.endTransaction();
    db.close();

    return true;
  }

  // 添加一条同步记录
  @Override
  public final boolean insertHistory(ContactEntry history)
  {
    // Appends one history row for the sync account in history.syncAccountId. title and operation
    // must be non-null for bindString, and the counts and serverTime are bound as longs. Returns
    // true whenever no exception is thrown; getSyncHistory reads these rows back newest first.
    SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
    db.beginTransaction();
    StringBuilder sb = new StringBuilder(0);
    sb.append("INSERT OR ROLLBACK INTO ");
    sb.append("history");
    sb.append("(");
    sb.append("title");
    sb.append(",");
    sb.append("phone_add");
    sb.append(",");
    sb.append("phone_update");
    sb.append(",");
    sb.append("phone_delete");
    sb.append(",");
    sb.append("email_add");
    sb.append(",");
    sb.append("email_update");
    sb.append(",");
    sb.append("email_delete");
    sb.append(",");
    sb.append("server_time");
    sb.append(",");
    sb.append("total_sync");
    sb.append(",");
    sb.append("operation");
    sb.append(",");
    sb.append("sync_account_id");
    sb.append(")");
    sb.append(" VALUES(");
    sb.append("?,?,?,?,?,?,?,?,?,?,?");
    sb.append(");");

    SQLiteStatement stmt = db.compileStatement(sb.toString());
    stmt.bindString(1, history.title);
    stmt.bindLong(2, history.phoneAdd);
    stmt.bindLong(3, history.phoneUpdate);
    stmt.bindLong(4, history.phoneDelete);
    stmt.bindLong(5, history.emailAdd);
    stmt.bindLong(6, history.emailUpdate);
    stmt.bindLong(7, history.emailDelete);
    stmt.bindLong(8, history.serverTime);
    stmt.bindLong(9, history.totalSync);
    stmt.bindString(10, history.operation);
    stmt.bindLong(11, history.syncAccountId);
    stmt.executeInsert();
    stmt.close();

    db.setTransactionSuccessful();
    db.endTransaction();
    db.close();
    return true;
  }

  // 更新并绑定ContactEntity
  @Override
  public final boolean updateContact(Contact entity)
  {
    // Replaces the carried data rows of the existing raw contact entity.id with those of entity in
    // one applyBatch: one delete followed by the inserts from appendInsertOpsByRawId.
    // entity.version is not consulted. Returns true when the batch returns results, false after
    // logging a RemoteException or OperationApplicationException.
    ArrayList<ContentProviderOperation> list = new ArrayList<ContentProviderOperation>();

    // 删除已有的Data
    ContentProviderOperation.Builder cpob = null;
    // This deletes the Data rows of the kinds that appendInsertOpsByRawId re-creates. Kinds that
    // Contact does not carry, such as group memberships and photos, stay. The delete is first in
    // the list, so the inserts replace the old rows.
    cpob = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).withSelection(CARRIED_KINDS, carriedKindArgs(entity.id)).withYieldAllowed(true);
    list.add(cpob.build());
    
    appendInsertOpsByRawId(list, entity.id, entity);    

    ContentResolver resolver = context.getContentResolver();

    try
    {
      ContentProviderResult[] results = resolver.applyBatch("com.android.contacts", list);
      if (results != null)
      {
        return true;
      }
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
      Logger.error(getClass().getName(), "UpdateContactEntityById err = " + e.getMessage());
    }
    catch (OperationApplicationException e)
    {
      e.printStackTrace();
      Logger.error(getClass().getName(), "UpdateContactEntityById err = " + e.getMessage());
    }

    return false;
  }

  // 批量删除联系人
  @Override
  public final boolean batchDeleteContacts(long[] rawContactIds)
  {
    // Deletes raw contacts by id through the RawContacts URI, one operation per id, sending a
    // batch whenever the list reaches 500. Example: 1200 ids go as batches of 500, 500 and 200. A
    // failure returns false at once, but batches already applied stay deleted. rawContactIds must
    // be non-null; an empty array applies nothing and returns true.
    ArrayList<ContentProviderOperation> list = new ArrayList<ContentProviderOperation>();

    for (int i = 0; i < rawContactIds.length; i++)
    {
      ContentProviderOperation.Builder cpob = null;
      // Without the sync-adapter query parameter, the contacts provider marks these raw contacts
      // deleted rather than removing them. The readers in this class filter on DELETED=0, so such
      // raw contacts drop out of their results.
      cpob = ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI).withSelection(ContactsContract.RawContacts._ID + "=?", new String[]
      { String.valueOf(rawContactIds[i]) }).withYieldAllowed(true);
      list.add(cpob.build());

      if (list.size() >= 500)
      {
        ContentResolver resolver = context.getContentResolver();

        try
        {
          ContentProviderResult[] results = resolver.applyBatch("com.android.contacts", list);
          if (results == null)
          {
            return false;
          }
        }
        catch (RemoteException e)
        {
          e.printStackTrace();
          Logger.error(getClass().getName(), "batchDeleteContactEntityById err = " + e.getMessage());

          return false;
        }
        catch (OperationApplicationException e)
        {
          e.printStackTrace();
          Logger.error(getClass().getName(), "batchDeleteContactEntityById err = " + e.getMessage());

          return false;
        }

        // Clearing after a successful flush restarts the list, so each batch holds only its own
        // operations.
        list.clear();
      }
    }

    // Sends the remainder that never reached the 500 threshold.
    if (list.size() > 0)
    {
      ContentResolver resolver = context.getContentResolver();

      try
      {
        ContentProviderResult[] results = resolver.applyBatch("com.android.contacts", list);
        if (results == null)
        {
          return false;
        }
      }
      catch (RemoteException e)
      {
        e.printStackTrace();
        Logger.error(getClass().getName(), "batchDeleteContactEntityById err = " + e.getMessage());

        return false;
      }
      catch (OperationApplicationException e)
      {
        e.printStackTrace();
        Logger.error(getClass().getName(), "batchDeleteContactEntityById err = " + e.getMessage());

        return false;
      }

      list.clear();
    }

    return true;
  }

  // 根据ID删除服务器联系人记录
  @Override
  public final boolean deleteServerRecords(long[] ids, long syncAccountId)
  {
    // Deletes the server-table rows of the given raw contacts under one sync account. The where
    // clause puts the account first and joins one placeholder per id with or inside parentheses.
    // Example: ids {5, 9} with account 2 give sync_account_id=? and (raw_contact_id=? or
    // raw_contact_id=?) with args {2, 5, 9}. Null or empty ids do nothing, and true is returned
    // whenever nothing throws.
    if (ids != null && ids.length > 0)
    {
      SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();

      StringBuffer deleteSql = new StringBuffer();
      String[] args = new String[ids.length + 1];

      deleteSql.append("sync_account_id=? and (");
      args[0] = Long.toString(syncAccountId);

      for (int i = 0; i < ids.length; i++)
      {
        if (i != 0)
          deleteSql.append(" or ");

        deleteSql.append("raw_contact_id=?");
        args[i + 1] = String.valueOf(ids[i]);
      }

      deleteSql.append(")");

      db.beginTransaction();

      db.delete("server", deleteSql.toString(), args);

      db.setTransactionSuccessful();
      db.endTransaction();
      db.close();
    }

    return true;
  }

  // 批量更新联系人
  @Override
  public final boolean batchUpdateContacts(long[] rawContactIds, Contact[] entities)
  {
    // Applies updateContact's delete-then-insert to many raw contacts. rawContactIds and entities
    // are parallel arrays: entities[i] is written onto rawContactIds[i], not onto entities[i].id,
    // so entities must be at least as long as rawContactIds.
    ArrayList<ContentProviderOperation> list = new ArrayList<ContentProviderOperation>();

    for (int i = 0; i < rawContactIds.length; i++)
    {
      ContentProviderOperation.Builder cpob = null;
      // 删除已有的Data
      cpob = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).withSelection(CARRIED_KINDS, carriedKindArgs(rawContactIds[i])).withYieldAllowed(true);
      list.add(cpob.build());
      
      appendInsertOpsByRawId(list, rawContactIds[i], entities[i]);

      // The size check runs only after a contact's delete and all its inserts are in the list, so
      // those operations never split across two batches; one contact with many rows can push a
      // batch past 500. Batches already applied stay applied when a later one fails and false is
      // returned.
      if (list.size() >= 500)
      {
        ContentResolver resolver = context.getContentResolver();

        try
        {
          ContentProviderResult[] results = resolver.applyBatch("com.android.contacts", list);
          if (results == null)
          {
            return false;
          }
        }
        catch (RemoteException e)
        {
          e.printStackTrace();
          Logger.error(getClass().getName(), "batchUpdateContactEntityById err = " + e.getMessage());

          return false;
        }
        catch (OperationApplicationException e)
        {
          e.printStackTrace();
          Logger.error(getClass().getName(), "batchUpdateContactEntityById err = " + e.getMessage());

          return false;
        }

        list.clear();
      }
    }

    if (list.size() > 0)
    {
      ContentResolver resolver = context.getContentResolver();

      try
      {
        ContentProviderResult[] results = resolver.applyBatch("com.android.contacts", list);
        if (results == null)
        {
          return false;
        }
      }
      catch (RemoteException e)
      {
        e.printStackTrace();
        Logger.error(getClass().getName(), "batchUpdateContactEntityById err = " + e.getMessage());

        return false;
      }
      catch (OperationApplicationException e)
      {
        e.printStackTrace();
        Logger.error(getClass().getName(), "batchUpdateContactEntityById err = " + e.getMessage());

        return false;
      }

      list.clear();
    }

    return true;
  }

  // 批量插入PINYIN记录
  @Override
  public final boolean insertPinyinEntries(AppItem[] entries)
  {
    // Inserts one pinyin row per entry inside a single transaction, compiling the same statement
    // for each; name, firstLetter and pinyin must be non-null for bindString. These rows feed
    // queryPinyinMatches, queryAllPinyin, queryPinyinExcluding and findDuplicateNames. entries
    // must be non-null; an empty array commits an empty transaction and returns true.
    SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
    db.beginTransaction();

    // 插入PINYIN记录
    StringBuilder sb = new StringBuilder(0);
    sb.append("INSERT OR ROLLBACK INTO ");
    sb.append("pinyin");
    sb.append("(");
    sb.append("raw_contact_id");
    sb.append(",");
    sb.append("name");
    sb.append(",");
    sb.append("first_letter");
    sb.append(",");
    sb.append("pinyin");
    sb.append(")");
    sb.append(" VALUES(");
    sb.append("?,?,?,?");
    sb.append(");");

    for (int i = 0; i < entries.length; i++)
    {
      SQLiteStatement stmt = db.compileStatement(sb.toString());

      stmt.bindLong(1, entries[i].rawContactId);
      stmt.bindString(2, entries[i].name);
      stmt.bindString(3, entries[i].firstLetter);
      stmt.bindString(4, entries[i].pinyin);

      stmt.executeInsert();
      stmt.close();
    }

    db.setTransactionSuccessful();
    db.endTransaction();
    db.close();
    return true;
  }

  // 批量插入服务器联系人记录
  @Override
  public final boolean insertServerRecords(AccountRecord[] entries)
  {
    // Returns false for null or empty input without opening the database. Otherwise it inserts one
    // server row per record in one transaction, with serverId non-null, and returns true.
    // findServerRecord, getServerIds and the server delete methods later read these rows.
    if (entries != null && entries.length > 0)
    {
      SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
      db.beginTransaction();

      StringBuilder sb = new StringBuilder(0);
      sb.append("INSERT OR ROLLBACK INTO ");
      sb.append("server");
      sb.append("(");
      sb.append("raw_contact_id");
      sb.append(",");
      sb.append("server_id");
      sb.append(",");
      sb.append("version");
      sb.append(",");
      sb.append("sync_account_id");
      sb.append(")");
      sb.append(" VALUES(");
      sb.append("?,?,?,?");
      sb.append(");");

      for (int i = 0; i < entries.length; i++)
      {

        SQLiteStatement stmt = db.compileStatement(sb.toString());

        stmt.bindLong(1, entries[i].rawContactId);
        stmt.bindString(2, entries[i].serverId);
        stmt.bindLong(3, entries[i].version);
        stmt.bindLong(4, entries[i].syncAccountId);
        stmt.executeInsert();
        stmt.close();
      }

      db.setTransactionSuccessful();
      db.endTransaction();
      db.close();

      return true;
    }
    else
    {
      return false;
    }
  }

  // 根据ServerId批量删除服务器联系人记录
  @Override
  public final boolean deleteServerRecordsByServerId(String[] ids, long syncAccountId)
  {
    // Mirror of deleteServerRecords keyed by server id: the where clause joins server_id=? terms
    // with or after the account placeholder, and every serverId bound must be non-null.
    if (ids != null && ids.length > 0)
    {
      SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();

      StringBuffer deleteSql = new StringBuffer();
      String[] args = new String[ids.length + 1];

      deleteSql.append("sync_account_id=? and (");
      args[0] = Long.toString(syncAccountId);

      for (int i = 0; i < ids.length; i++)
      {
        if (i != 0)
          deleteSql.append(" or ");

        deleteSql.append("server_id=?");
        args[i + 1] = ids[i];
      }

      deleteSql.append(")");

      db.beginTransaction();

      db.delete("server", deleteSql.toString(), args);

      db.setTransactionSuccessful();
      db.endTransaction();
      db.close();
    }

    return true;
  }

  // 批量添加一组联系人返回在客户端的对应Id
  @Override
  public final long[] batchAddContacts(Contact[] contacts, String borrowedAccountName, String borrowedAccountType)
  {
    // Creates one raw contact per Contact together with its data rows and returns the new raw
    // contact ids in the order of contacts. Each contact contributes a RawContacts insert followed
    // by the rows from appendInsertOpsByIndex. The list is sent once it holds 500 or more
    // operations, checked only after a whole contact is added.
    long[] ids = null;
    ArrayList<ContentProviderOperation> list = new ArrayList<ContentProviderOperation>();
    Vector vector = new Vector();

    for (int i = 0; i < contacts.length; i++)
    {
      // The raw contact insert's index in the current batch, taken before it is added; the data
      // operations back-reference it. Because list is cleared after every flush, indexes restart
      // at 0 in each batch. Example: a first contact with one phone takes indexes 0 to 2 (raw
      // contact, name, phone), so the second contact's rawContactIndex is 3.
      int rawContactIndex = list.size();
      // The raw contact goes to the borrowed account only when both name and type are non-blank;
      // otherwise both account columns are set to null.
      if (borrowedAccountName != null && borrowedAccountName.trim().length() > 0 && borrowedAccountType != null && borrowedAccountType.trim().length() > 0)
      {
        list.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, borrowedAccountType).withValue(ContactsContract.RawContacts.ACCOUNT_NAME, borrowedAccountName).withYieldAllowed(true).build());
      }
      else
      {
        list.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null).withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).withYieldAllowed(true).build());

      }
      
      appendInsertOpsByIndex(list, rawContactIndex, contacts[i]);

      if (list.size() >= 500)
      {
        ContentResolver resolver = context.getContentResolver();
        ContentProviderResult[] results = null;

        try
        {
          results = resolver.applyBatch("com.android.contacts", list);
          if (results == null)
            return null;

          for (int p = 0; p < results.length; p++)
          {
            Uri uri = results[p].uri;
            // Only results whose URI path begins with /raw_contacts are kept; data-row inserts
            // return data URIs and are skipped. Each contact therefore adds one id, and ids from
            // successive batches accumulate in vector in input order.
            if (uri.getPath().startsWith("/raw_contacts"))
            {
              vector.add(Long.valueOf(ContentUris.parseId(uri)));
            }
          }
        }
        catch (RemoteException e)
        {
          e.printStackTrace();
          Logger.error(getClass().getName(), "batchAddContactsByAccountNameAndAccountType err = " + e.getMessage());

          // On failure null is returned and the ids from earlier batches are not reported, though
          // those contacts stay inserted.
          return null;
        }
        catch (OperationApplicationException e)
        {
          e.printStackTrace();
          Logger.error(getClass().getName(), "batchAddContactsByAccountNameAndAccountType err = " + e.getMessage());

          return null;
        }

        list.clear();

        Logger.info(getClass().getName(), "batchAddContacts index = " + i);
      }
    }

    if (list.size() > 0)
    {

      ContentResolver resolver = context.getContentResolver();
      ContentProviderResult[] results = null;

      try
      {
        results = resolver.applyBatch("com.android.contacts", list);
        if (results == null)
          return null;

        for (int p = 0; p < results.length; p++)
        {
          Uri uri = results[p].uri;
          if (uri.getPath().startsWith("/raw_contacts"))
          {
            vector.add(Long.valueOf(ContentUris.parseId(uri)));
          }
        }
      }
      catch (RemoteException e)
      {
        e.printStackTrace();
        Logger.error(getClass().getName(), "batchAddContactsByAccountNameAndAccountType err = " + e.getMessage());

        return null;
      }
      catch (OperationApplicationException e)
      {
        e.printStackTrace();
        Logger.error(getClass().getName(), "batchAddContactsByAccountNameAndAccountType err = " + e.getMessage());

        return null;
      }

      list.clear();

      Logger.info(getClass().getName(), "batchAddContacts index = " + contacts.length);
    }

    // vector holds Long ids, unboxed here into the returned array; with no contacts the array is
    // empty.
    ids = new long[vector.size()];
    for (int k = 0; k < ids.length; k++)
    {
      ids[k] = ((Long) vector.elementAt(k)).longValue();
    }
    return ids;
  }

  // 获取客户端多个联系人的全部信息
  @Override
  public final Contact[] getContacts(String accountName, String accountType)
  {

    // Reads every non-deleted raw contact, with all its carried data, as Contact objects. The
    // account filter is passed as query parameters on the RawContactsEntity URI and applies only
    // when name and type are both non-blank; otherwise raw contacts of all accounts are returned.
    Uri uri = RawContactsEntity.CONTENT_URI;

    if (accountName != null && accountName.trim().length() > 0 && accountType != null && accountType.trim().length() > 0)
    {
      uri = RawContactsEntity.CONTENT_URI.buildUpon().appendQueryParameter(RawContacts.ACCOUNT_NAME, accountName).appendQueryParameter(RawContacts.ACCOUNT_TYPE, accountType).build();
    }

    ContentResolver resolver = context.getContentResolver();

    Cursor c = resolver.query(uri, new String[]
    { RawContacts._ID, RawContacts.VERSION, RawContactsEntity.MIMETYPE, RawContactsEntity.DATA1, RawContactsEntity.DATA2, RawContactsEntity.DATA3, RawContactsEntity.DATA4, RawContactsEntity.DATA5, RawContactsEntity.DATA6, RawContactsEntity.DATA7, RawContactsEntity.DATA8,
        RawContactsEntity.DATA9, RawContactsEntity.DATA10 }, RawContacts.DELETED + "=?", new String[]
    { String.valueOf(0) }, RawContacts._ID + " asc");

    Vector vector = new Vector();
    Contact lastContact = null;
    long lastRawContactedId = 0;

    Logger.info(getClass().getName(), "cursor count" + c.getCount());

    c.moveToFirst();
    while (!c.isAfterLast())
    {
      // Rows are sorted by raw contact id, so the rows of one raw contact are adjacent, and a
      // change of id closes the previous Contact and starts a new one. lastRawContactedId starts
      // at 0, so the first row starts a Contact unless its id is 0. Example: row ids 4, 4, 7 give
      // Contact 4 built from two rows and Contact 7 from one.
      long curId = c.getLong(c.getColumnIndex(RawContacts._ID));
      if (curId != lastRawContactedId)
      {
        if (lastContact != null)
        {
          vector.add(lastContact);
        }

        lastContact = new Contact();
        lastContact.id = curId;
        lastContact.version = c.getInt(c.getColumnIndex(RawContacts.VERSION));
        lastRawContactedId = curId;
      }

      applyDataRow(lastContact, c);

      c.moveToNext();
    }

    // 添加最后一条记录
    if (lastContact != null)
    {
      vector.add(lastContact);
    }

    c.close();

    Contact[] contacts = new Contact[vector.size()];
    vector.copyInto(contacts);
    return contacts;

  }

  @Override
  public final Account[] getAccounts()
  {
    // Lists accounts seen by the contacts provider from two sources. Every row of
    // ContactsContract.Settings comes first, then SyncState accounts not already found in Settings
    // are appended after them.
    ContentResolver resolver = context.getContentResolver();

    // 方法一： 从ContactsContract.Settings读取

    Cursor c = resolver.query(ContactsContract.Settings.CONTENT_URI, new String[]
    { ContactsContract.Settings.ACCOUNT_NAME, ContactsContract.Settings.ACCOUNT_TYPE }, null, null, null);

    Vector vector = new Vector();
    c.moveToFirst();
    while (!c.isAfterLast())
    {
      Account key = new Account();
      key.accountName = c.getString(c.getColumnIndex(ContactsContract.Settings.ACCOUNT_NAME));
      key.accountType = c.getString(c.getColumnIndex(ContactsContract.Settings.ACCOUNT_TYPE));
      vector.add(key);

      c.moveToNext();
    }
    c.close();

    // 方法二： 从ContactsContract.SyncState读取

    Cursor c2 = resolver.query(SyncState.CONTENT_URI, new String[]
    { SyncState.ACCOUNT_NAME, SyncState.ACCOUNT_TYPE }, null, null, null);

    Vector vector2 = new Vector();
    c2.moveToFirst();
    while (!c2.isAfterLast())
    {
      // 比较是否在第一步中查询到
      boolean found = false;
      String foundAccountName = c2.getString(c2.getColumnIndex(SyncState.ACCOUNT_NAME));
      String foundAccountType = c2.getString(c2.getColumnIndex(SyncState.ACCOUNT_TYPE));

      // Each SyncState row is compared with TextUtils.equals, which treats two nulls as equal,
      // against the Settings list only. vector2 is not checked, so an account on several SyncState
      // rows but absent from Settings is added once per row; Settings rows are not deduplicated
      // either.
      for (int i = 0; i < vector.size(); i++)
      {
        Account currentKey = (Account) vector.get(i);
        if (TextUtils.equals(currentKey.accountName, foundAccountName) && TextUtils.equals(currentKey.accountType, foundAccountType))
        {
          found = true;
          break;
        }
      }

      if (!found)
      {
        Account key = new Account();
        key.accountName = foundAccountName;
        key.accountType = foundAccountType;
        vector2.add(key);
      }

      c2.moveToNext();
    }
    c2.close();

    vector.addAll(vector2);
    Account[] accountKeys = new Account[vector.size()];
    vector.copyInto(accountKeys);

    return accountKeys;

  }

  // 根据Id查询联系人版本
  @Override
  public final long getRawContactVersion(long id)
  {
    // Returns the provider's version counter of one raw contact, widened to long, or -1 when the
    // query gives no cursor or no row. No DELETED filter is applied, so a raw contact marked
    // deleted still returns its version.
    ContentResolver resolver = context.getContentResolver();

    Cursor c = resolver.query(RawContacts.CONTENT_URI, new String[]
    { RawContacts.VERSION }, RawContacts._ID + "=?", new String[]
    { Long.toString(id) }, null);

    if (c == null)
    {
      return -1;
    }

    c.moveToFirst();
    if (!c.isAfterLast())
    {
      int version = c.getInt(c.getColumnIndex(RawContacts.VERSION));
      c.close();
      return version;
    }

    c.close();
    return -1;
  }

  @Override
  public final long createGroup(String title, String borrowedAccountName, String borrowedAccountType)
  {
    // Inserts a group with the given title and returns its id parsed from the returned URI, or -1
    // when insert returns null. Account columns are set only when both borrowed name and type are
    // non-blank.
    long groupId = -1;
    ContentResolver resolver = context.getContentResolver();
    ContentValues values = new ContentValues();

    if (borrowedAccountName != null && borrowedAccountName.trim().length() > 0 && borrowedAccountType != null && borrowedAccountType.trim().length() > 0)
    {
      values.put(ContactsContract.Groups.ACCOUNT_TYPE, borrowedAccountType);
      values.put(ContactsContract.Groups.ACCOUNT_NAME, borrowedAccountName);
    }

    values.put(ContactsContract.Groups.TITLE, title);
    Uri uri = resolver.insert(ContactsContract.Groups.CONTENT_URI, values);

    if (uri != null)
    {
      groupId = ContentUris.parseId(uri);
    }

    return groupId;
  }

  /**
   * 根据指定账号查询联系人Id集合
   * 
   * @param accountName
   *          账号名称
   * @param accountType
   *          账号类型
   * @return 联系人Id集合
   */
  @Override
  public final Vector getRawContactIds(String accountName, String accountType)
  {
    // Returns a Vector of Long ids of non-deleted raw contacts, limited to one account when both
    // name and type are non-blank, or null when the query gives no cursor. The version column is
    // projected but not read.
    ContentResolver resolver = context.getContentResolver();

    Uri uri = RawContacts.CONTENT_URI;

    if (accountName != null && accountName.trim().length() > 0 && accountType != null && accountType.trim().length() > 0)
    {
      uri = RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(RawContacts.ACCOUNT_NAME, accountName).appendQueryParameter(RawContacts.ACCOUNT_TYPE, accountType).build();
    }

    Cursor cursor = resolver.query(uri, new String[]
    { RawContacts._ID, RawContacts.VERSION }, RawContacts.DELETED + "=?", new String[]
    { "0" }, null);

    if (cursor != null)
    {
      Vector ids = new Vector();

      cursor.moveToFirst();
      while (!cursor.isAfterLast())
      {
        ids.add(Long.valueOf(cursor.getLong(cursor.getColumnIndex(RawContacts._ID))));
        cursor.moveToNext();
      }
      cursor.close();

      return ids;
    }

    return null;
  }

  @Override
  public final boolean clearPinyin()
  {
    // A null where clause deletes every row of the pinyin table; the method always returns true.
    SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();

    db.delete("pinyin", null, null);

    db.close();

    return true;
  }

  // 更新同步对应的Policykey
  @Override
  public final boolean updatePolicyKey(long id, String policyKey)
  {
    // Works like updateSyncKey on the policykey column: false only for a null policyKey, true
    // otherwise, even when no row has that id.
    if (policyKey == null)
      return false;

    SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
    db.beginTransaction();

    StringBuilder sb = new StringBuilder(0);
    sb.append("UPDATE OR ROLLBACK ");
    sb.append("syncaccount");
    sb.append(" SET ");
    sb.append("policykey");
    sb.append("=?");
    sb.append(" WHERE ");
    sb.append("id");
    sb.append("=?;");

    SQLiteStatement stmt = db.compileStatement(sb.toString());
    stmt.bindString(1, policyKey);
    stmt.bindLong(2, id);
    stmt.execute();
    stmt.close();

    db.setTransactionSuccessful();
    db.endTransaction();
    db.close();

    return true;
  }

  @Override
  public final boolean addContactsToGroup(long[] rawContactIds, long groupId)
  {
    // Adds one GroupMembership data row per raw contact, all sent in a single applyBatch with no
    // 500 split. Existing memberships are not checked, so adding a contact twice leaves two rows;
    // getContactIdsByGroup and countContactsInGroup count each raw contact once. Failures are
    // printed, not logged, and return false.
    ArrayList<ContentProviderOperation> list = new ArrayList<ContentProviderOperation>();

    for (int i = 0; i < rawContactIds.length; i++)
    {
      list.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValue(ContactsContract.Data.RAW_CONTACT_ID, Long.valueOf(rawContactIds[i])).withValue(ContactsContract.Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE).withValue(GroupMembership.GROUP_ROW_ID,
          Long.valueOf(groupId)).withYieldAllowed(true).build());
    }

    ContentResolver resolver = context.getContentResolver();

    try
    {
      ContentProviderResult[] results = resolver.applyBatch("com.android.contacts", list);
      if (results != null)
      {
        return true;
      }
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
    catch (OperationApplicationException e)
    {
      e.printStackTrace();
    }

    return false;
  }

  @Override
  public final boolean updateServerVersions(AccountRecord[] records)
  {
    // Sets the stored version of each record's server row, matched by raw contact id and sync
    // account id, in one transaction. A record with no matching row changes nothing, and the
    // method still returns true; records must be non-null.
    SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
    db.beginTransaction();

    StringBuilder sb = new StringBuilder(0);
    sb.append("UPDATE OR ROLLBACK ");
    sb.append("server");
    sb.append(" SET ");
    sb.append("version");
    sb.append("=?");
    sb.append(" WHERE ");
    sb.append("raw_contact_id");
    sb.append("=?");
    sb.append(" and ");
    sb.append("sync_account_id");
    sb.append("=?;");

    for (int i = 0; i < records.length; i++)
    {
      SQLiteStatement stmt = db.compileStatement(sb.toString());
      stmt.bindLong(1, records[i].version);
      stmt.bindLong(2, records[i].rawContactId);
      stmt.bindLong(3, records[i].syncAccountId);
      stmt.execute();
      stmt.close();
    }

    db.setTransactionSuccessful();
    db.endTransaction();
    db.close();

    return true;
  }

  // 根据ServerId批量获取rawContactId
  @Override
  public final long[] getRawContactIdsByServerId(String[] serverIds, long syncAccountId)
  {
    // Maps server ids to raw contact ids within one sync account. The result array is sized to the
    // cursor count and filled in cursor order, so server ids with no row are absent and the order
    // need not follow serverIds. Example: server ids {a, b} where only b is stored give a
    // one-element array. Null or empty input returns null.
    if (serverIds != null && serverIds.length > 0)
    {
      SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();

      StringBuffer querySql = new StringBuffer();
      String[] args = new String[serverIds.length + 1];

      querySql.append("sync_account_id=? and (");
      args[0] = Long.toString(syncAccountId);

      for (int i = 0; i < serverIds.length; i++)
      {
        if (i != 0)
          querySql.append(" or ");

        querySql.append("server_id=?");
        args[i + 1] = serverIds[i];
      }

      querySql.append(")");

      Cursor c = db.query("server", new String[]
      { "raw_contact_id" }, querySql.toString(), args, null, null, null);
      if (c == null)
      {
        db.close();
        return null;
      }

      long[] rawIds = new long[c.getCount()];

      int i = 0;

      c.moveToFirst();
      while (!c.isAfterLast())
      {
        rawIds[i] = c.getLong(c.getColumnIndex("raw_contact_id"));
        i++;
        c.moveToNext();
      }
      c.close();
      db.close();

      return rawIds;
    }
    else
    {
      return null;
    }

  }

  // 批量获取客户端多个联系人的全部信息
  @Override
  public final Contact[] getContactsByIds(long[] ids)
  {
    // Delegates to getContactsWithEntities and copies the Vector into an array. Null ids, empty
    // ids or a null cursor give null, and ids with no non-deleted raw contact are simply missing.
    Vector vector = getContactsWithEntities(ids);
    if (vector == null)
    {
      return null;
    }
    else
    {
      return (Contact[]) vector.toArray(new Contact[0]);
    }
  }

  // 获取全部PINYIN记录
  @Override
  public final Cursor queryAllPinyin()
  {
    // Returns every pinyin row, projecting raw_contact_id, name and first_letter, sorted by
    // first_letter and positioned on the first row; it matches queryPinyinMatches with no filter.
    SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();

    Cursor c = db.query("pinyin", new String[]
    { "raw_contact_id", "name", "first_letter" }, null, null, null, null, "first_letter asc");
    c.moveToFirst();

    db.close();

    return c;
  }

  @Override
  public final Hashtable getRawContactVersions(String accountName, String accountType)
  {
    // Builds a Hashtable from Long raw contact id to Integer version for every non-deleted raw
    // contact, limited to one account when both name and type are non-blank. Returns null when the
    // query gives no cursor.
    ContentResolver resolver = context.getContentResolver();

    Uri uri = RawContacts.CONTENT_URI;

    if (accountName != null && accountName.trim().length() > 0 && accountType != null && accountType.trim().length() > 0)
    {
      uri = RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(RawContacts.ACCOUNT_NAME, accountName).appendQueryParameter(RawContacts.ACCOUNT_TYPE, accountType).build();
    }

    Cursor cursor = resolver.query(uri, new String[]
    { RawContacts._ID, RawContacts.VERSION }, RawContacts.DELETED + "=?", new String[]
    { "0" }, null);

    if (cursor != null)
    {

      Hashtable hashtable = new Hashtable();

      cursor.moveToFirst();
      while (!cursor.isAfterLast())
      {
        long key = cursor.getLong(cursor.getColumnIndex(RawContacts._ID));
        int value = cursor.getInt(cursor.getColumnIndex(RawContacts.VERSION));
        hashtable.put(Long.valueOf(key), Integer.valueOf(value));
        cursor.moveToNext();
      }
      cursor.close();

      return hashtable;
    }

    return null;
  }

  // 获取所有的服务器Id
  @Override
  public final Vector getServerIds(long syncAccountId)
  {
    // Returns a Vector of the server id strings stored for one sync account, in cursor order, or
    // null when the query gives no cursor.
    SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();

    Cursor c = db.query("server", new String[]
    { "server_id" }, "sync_account_id=?", new String[]
    { Long.toString(syncAccountId) }, null, null, null);

    if (c == null)
    {
      db.close();
      return null;
    }

    Vector serverIds = new Vector();

    c.moveToFirst();
    while (!c.isAfterLast())
    {
      String value = c.getString(c.getColumnIndex("server_id"));
      serverIds.add(value);
      c.moveToNext();
    }

    c.close();
    db.close();

    return serverIds;
  }

  // 批量根据Id读取联系人信息
  @Override
  public final Vector getContactsWithEntities(long[] rawContactIds)
  {
    // Reads the listed non-deleted raw contacts with all carried data, folding rows with
    // applyDataRow as getContacts does. The selection is deleted=? followed by one _id=? per id
    // joined by or, with 0 bound first. Example: ids {4, 7} give args {0, 4, 7}.
    if (rawContactIds != null && rawContactIds.length > 0)
    {
      StringBuffer selection = new StringBuffer();
      String[] args = new String[rawContactIds.length + 1];

      selection.append(RawContacts.DELETED + "=? and (");
      args[0] = String.valueOf(0);

      for (int i = 0; i < rawContactIds.length; i++)
      {
        if (i != 0)
          selection.append(" or ");

        selection.append(RawContacts._ID + "=?");

        args[i + 1] = Long.toString(rawContactIds[i]);
      }

      selection.append(")");

      ContentResolver resolver = context.getContentResolver();

      // 根据ID获取联系人数据
      Cursor c = resolver.query(RawContactsEntity.CONTENT_URI, new String[]
      { RawContacts._ID, RawContacts.VERSION, RawContactsEntity.MIMETYPE, RawContactsEntity.DATA1, RawContactsEntity.DATA2, RawContactsEntity.DATA3, RawContactsEntity.DATA4, RawContactsEntity.DATA5, RawContactsEntity.DATA6, RawContactsEntity.DATA7, RawContactsEntity.DATA8,
          RawContactsEntity.DATA9, RawContactsEntity.DATA10 }, selection.toString(), args, null);

      if (c == null)
      {
        return null;
      }

      Vector result = new Vector();

      Contact lastContact = null;
      long lastRawContactedId = 0;

      // A new Contact starts whenever the raw contact id changes, which relies on the rows of each
      // raw contact arriving together. This query passes no sort order, whereas getContacts sorts
      // by id.
      c.moveToFirst();
      while (!c.isAfterLast())
      {
        long curId = c.getLong(c.getColumnIndex(RawContacts._ID));
        if (curId != lastRawContactedId)
        {
          if (lastContact != null)
          {
            result.add(lastContact);
          }

          lastContact = new Contact();
          lastContact.id = curId;
          lastContact.version = c.getInt(c.getColumnIndex(RawContacts.VERSION));
          lastRawContactedId = curId;
        }

        applyDataRow(lastContact, c);

        c.moveToNext();
      }

      // 添加最后一条记录
      if (lastContact != null)
      {
        result.add(lastContact);
      }

      c.close();

      return result;
    }
    else
    {
      return null;
    }
  }

  // 更改组名
  @Override
  public final boolean renameGroup(long groupId, String title)
  {
    // Returns true only when the update touched at least one group row.
    ContentResolver resolver = context.getContentResolver();
    ContentValues values = new ContentValues();
    values.put(ContactsContract.Groups.TITLE, title);

    int rw = resolver.update(ContactsContract.Groups.CONTENT_URI, values, ContactsContract.Groups._ID + "=?", new String[]
    { String.valueOf(groupId) });

    return rw > 0;
  }

  @Override
  public final boolean removeContactsFromGroup(long[] rawContactIds, long groupId)
  {
    // Deletes the membership rows tying each raw contact to groupId, matching raw contact,
    // GroupMembership mimetype and group row id, all in one batch. Returns true whenever
    // applyBatch returns without throwing, even if no membership matched.
    ArrayList<ContentProviderOperation> list = new ArrayList<ContentProviderOperation>();

    for (int i = 0; i < rawContactIds.length; i++)
    {
      list.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=? and " + ContactsContract.Data.MIMETYPE + "=? and " + GroupMembership.GROUP_ROW_ID + "=?", new String[]
      { String.valueOf(rawContactIds[i]), GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(groupId) }).withYieldAllowed(true).build());
    }

    ContentResolver resolver = context.getContentResolver();

    try
    {
      resolver.applyBatch("com.android.contacts", list);
      return true;
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
    catch (OperationApplicationException e)
    {
      e.printStackTrace();
    }

    return false;
  }

  /**
   * 根据Id批量查询联系人版本,结果数组为成对元素
   * 
   * @param rawContactIds
   *          联系人Id列表
   * @return long[], long[0]为Id, long[1]为版本, 交替排放, 例如long[0]为0001, long[1]为5,
   *         long[2]为0002, long[3]为4
   */
  @Override
  public final long[] getRawContactVersionsByIds(long[] rawContactIds)
  {
    long[] values = new long[rawContactIds.length * 2];

    // No ids would leave the selection empty, which matches every raw contact; none are asked for.
    if (rawContactIds.length == 0)
      return values;

    StringBuffer querySql = new StringBuffer();
    String[] args = new String[rawContactIds.length];

    for (int i = 0; i < rawContactIds.length; i++)
    {
      if (i != 0)
        querySql.append(" or ");

      querySql.append(RawContacts._ID + "=?");
      args[i] = String.valueOf(rawContactIds[i]);
    }

    ContentResolver resolver = context.getContentResolver();

    // No DELETED filter here, so raw contacts marked deleted still report their version.
    Cursor c = resolver.query(RawContacts.CONTENT_URI, new String[]
    { RawContacts._ID, RawContacts.VERSION }, querySql.toString(), args, null);

    if (c.getCount() != 0)
    {

      int i = 0;

      c.moveToFirst();
      while (!c.isAfterLast())
      {
        // Results are written as id and version pairs in cursor order, not input order. If fewer
        // rows come back than ids were passed, the trailing slots stay 0. Example: ids {11, 12,
        // 13} with 12 missing give {11, v11, 13, v13, 0, 0}. Returns null when no row matches, and
        // an empty array for no ids.
        values[i++] = c.getLong(c.getColumnIndex(RawContacts._ID));
        values[i++] = c.getInt(c.getColumnIndex(RawContacts.VERSION));
        c.moveToNext();
      }
      c.close();

      return values;
    }
    else
    {
      c.close();
      return null;
    }
  }

  // 获取全部同步记录
  @Override
  public final ContactEntry[] getSyncHistory(long syncAccountId)
  {
    // Returns the history rows of one sync account newest first by id, one ContactEntry per row
    // with every column copied; an account with no history gives an empty array.
    SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();

    String selection = "sync_account_id=?";
    String[] args =
    { Long.toString(syncAccountId) };

    Cursor c = db.query("history", new String[]
    { "id", "title", "phone_add", "phone_update", "phone_delete", "email_add", "email_update", "email_delete", "server_time", "total_sync", "operation", "sync_account_id" }, selection, args, null, null, "id desc");

    ContactEntry[] entries = new ContactEntry[c.getCount()];

    int i = 0;

    c.moveToFirst();
    while (!c.isAfterLast())
    {
      entries[i] = new ContactEntry();
      entries[i].id = c.getLong(c.getColumnIndex("id"));
      entries[i].title = c.getString(c.getColumnIndex("title"));
      entries[i].phoneAdd = c.getInt(c.getColumnIndex("phone_add"));
      entries[i].phoneUpdate = c.getInt(c.getColumnIndex("phone_update"));
      entries[i].phoneDelete = c.getInt(c.getColumnIndex("phone_delete"));
      entries[i].emailAdd = c.getInt(c.getColumnIndex("email_add"));
      entries[i].emailUpdate = c.getInt(c.getColumnIndex("email_update"));
      entries[i].emailDelete = c.getInt(c.getColumnIndex("email_delete"));
      entries[i].serverTime = c.getLong(c.getColumnIndex("server_time"));
      entries[i].totalSync = c.getInt(c.getColumnIndex("total_sync"));
      entries[i].operation = c.getString(c.getColumnIndex("operation"));
      entries[i].syncAccountId = c.getLong(c.getColumnIndex("sync_account_id"));

      i++;

      c.moveToNext();
    }
    c.close();

    db.close();

    return entries;
  }

  // 查找所有重名联系人
  @Override
  public final AppEntry[] findDuplicateNames()
  {
    // Finds names shared by more than one pinyin row. Rows with a null or blank name are skipped,
    // and names are compared exactly, including case and surrounding spaces. nameList keeps names
    // in first-seen order, which follows first_letter ascending, while map gathers the raw contact
    // ids for each name.
    SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();

    Cursor c = db.query("pinyin", new String[]
    { "raw_contact_id", "name" }, null, null, null, null, "first_letter asc");

    Vector vector = new Vector();

    Vector nameList = new Vector();
    HashMap map = new HashMap();

    c.moveToFirst();
    while (!c.isAfterLast())
    {
      String name = c.getString(c.getColumnIndex("name"));
      if (name != null && name.trim().length() > 0)
      {
        long id = c.getLong(c.getColumnIndex("raw_contact_id"));

        if (!map.containsKey(name))
        {
          nameList.add(name);
          Vector idList = new Vector();
          idList.add(Long.valueOf(id));

          map.put(name, idList);
        }
        else
        {
          Vector idList = (Vector) map.get(name);
          idList.add(Long.valueOf(id));
        }
      }
      c.moveToNext();
    }
    c.close();
    db.close();

    for (int i = 0; i < nameList.size(); i++)
    {
      String nameKey = (String) nameList.get(i);
      Vector idList = (Vector) map.get(nameKey);
      // Only names with two or more ids become entries. Example: rows (1, Li), (2, Li), (3, Wang)
      // give one entry Li with ids {1, 2}. The same raw contact stored twice under one name also
      // counts as a duplicate.
      if (idList.size() > 1)
      {
        AppEntry entry = new AppEntry();
        entry.name = nameKey;

        long[] ids = new long[idList.size()];
        for (int j = 0; j < ids.length; j++)
          ids[j] = ((Long) idList.get(j)).longValue();
        entry.rawContactIds = ids;

        vector.add(entry);
      }
    }

    AppEntry[] appArray = new AppEntry[vector.size()];
    vector.copyInto(appArray);

    return appArray;
  }

  @Override
  public final BackupEntry[] getBackups(String accountName, String accountType)
  {
    // Returns the backups stored for one account name and type, both non-null as bound arguments,
    // newest first by id; null only when the query gives no cursor.
    SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();

    String selection = "account_name=? and account_type=?";
    String[] args =
    { accountName, accountType };

    Cursor c = db.query("backup", new String[]
    { "id", "title", "count", "position", "account_name", "account_type" }, selection, args, null, null, "id desc");

    if (c == null)
    {
      db.close();
      return null;
    }

    BackupEntry[] entries = new BackupEntry[c.getCount()];

    int i = 0;

    c.moveToFirst();
    while (!c.isAfterLast())
    {
      entries[i] = new BackupEntry();
      entries[i].id = c.getLong(c.getColumnIndex("id"));
      entries[i].title = c.getString(c.getColumnIndex("title"));
      entries[i].count = c.getInt(c.getColumnIndex("count"));
      entries[i].position = c.getString(c.getColumnIndex("position"));
      entries[i].accountName = c.getString(c.getColumnIndex("account_name"));
      entries[i].accountType = c.getString(c.getColumnIndex("account_type"));
      i++;

      c.moveToNext();
    }
    c.close();

    db.close();

    return entries;
  }

  @Override
  public final int countRawContacts(String accountName, String accountType)
  {
    // Counts non-deleted raw contacts, limited to one account when both name and type are
    // non-blank, by taking the cursor's row count.
    ContentResolver resolver = context.getContentResolver();

    Uri uri = RawContacts.CONTENT_URI;

    if (accountName != null && accountName.trim().length() > 0 && accountType != null && accountType.trim().length() > 0)
    {
      uri = RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(RawContacts.ACCOUNT_NAME, accountName).appendQueryParameter(RawContacts.ACCOUNT_TYPE, accountType).build();
    }

    Cursor cursor = resolver.query(uri, new String[]
    { RawContacts._ID }, RawContacts.DELETED + "=?", new String[]
    { String.valueOf(0) }, null);
    int count = cursor.getCount();
    cursor.close();

    return count;
  }

  // 删除某一账户下的所有联系人记录
  @Override
  public final boolean deleteServerRecordsByAccount(long syncAccountId)
  {
    // Removes every server-table row of one sync account in a transaction; the method always
    // returns true.
    SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();

    String deleteSql = "sync_account_id=?";
    String[] args =
    { Long.toString(syncAccountId) };

    db.beginTransaction();

    db.delete("server", deleteSql, args);

    db.setTransactionSuccessful();
    db.endTransaction();
    db.close();

    return true;
  }

  // 删除同步记录
  @Override
  public final boolean deleteHistory(long[] ids)
  {
    // An empty ids array would leave the where clause empty, and SQLiteDatabase.delete treats that
    // as no filter, removing every history row; it deletes nothing. ids must be non-null.
    if (ids.length == 0)
      return true;

    SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();

    StringBuffer deleteSql = new StringBuffer();
    String[] args = new String[ids.length];

    // Builds id=? or id=? with one bound argument per id. Example: ids {3, 8} give id=? or id=?
    // with args {3, 8}.
    for (int i = 0; i < ids.length; i++)
    {
      if (i != 0)
        deleteSql.append(" or ");

      deleteSql.append("id=?");
      args[i] = String.valueOf(ids[i]);
    }

    db.beginTransaction();

    db.delete("history", deleteSql.toString(), args);

    db.setTransactionSuccessful();
    db.endTransaction();
    db.close();

    return true;
  }

  @Override
  public final boolean deleteBackups(long[] ids)
  {
    // As in deleteHistory, an empty ids array deletes nothing. ids must be non-null.
    if (ids.length == 0)
      return true;

    SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();

    StringBuffer deleteSql = new StringBuffer();
    String[] args = new String[ids.length];

    // Same where clause as deleteHistory, applied to the backup table.
    for (int i = 0; i < ids.length; i++)
    {
      if (i != 0)
        deleteSql.append(" or ");

      deleteSql.append("id=?");
      args[i] = String.valueOf(ids[i]);
    }

    db.beginTransaction();

    db.delete("backup", deleteSql.toString(), args);

    db.setTransactionSuccessful();
    db.endTransaction();
    db.close();

    return true;
  }

  @Override
  public final long[] getContactIdsByGroup(long groupId)
  {
    // Returns the distinct raw contact ids that have a membership row for groupId, in order of
    // first appearance in the cursor. rawId is boxed to Long and Vector.contains compares by
    // value, so duplicate membership rows collapse to one id.
    ContentResolver resolver = context.getContentResolver();

    Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI, new String[]
    { ContactsContract.Data.RAW_CONTACT_ID }, ContactsContract.Data.MIMETYPE + "=? and " + GroupMembership.GROUP_ROW_ID + "=?", new String[]
    { GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(groupId) }, null);

    c.moveToFirst();
    Vector ids = new Vector();
    while (!c.isAfterLast())
    {
      long rawId = c.getLong(c.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
      if (!ids.contains(rawId))
        ids.add(rawId);

      c.moveToNext();
    }

    c.close();

    long[] rawIds = new long[ids.size()];
    for (int i = 0; i < ids.size(); i++)
    {
      rawIds[i] = ((Long) ids.get(i)).longValue();
    }

    return rawIds;
  }

  @Override
  public final ContactGroup[] getGroups(String accountName, String accountType)
  {
    // Lists non-deleted groups ordered by id, limited to one account when both name and type are
    // non-blank; each ContactGroup carries only id and title.
    ContentResolver resolver = context.getContentResolver();

    Uri uri = ContactsContract.Groups.CONTENT_URI;

    if (accountName != null && accountName.trim().length() > 0 && accountType != null && accountType.trim().length() > 0)
    {
      uri = ContactsContract.Groups.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.Groups.ACCOUNT_NAME, accountName).appendQueryParameter(ContactsContract.Groups.ACCOUNT_TYPE, accountType).build();
    }

    Cursor c = resolver.query(uri, new String[]
    { ContactsContract.Groups._ID, ContactsContract.Groups.TITLE }, ContactsContract.Groups.DELETED + "=?", new String[]
    { String.valueOf(0) }, ContactsContract.Groups._ID + " asc");

    Logger.info(getClass().getName(), "group count: " + c.getCount());

    c.moveToFirst();
    Vector groups = new Vector();
    while (!c.isAfterLast())
    {
      ContactGroup group = new ContactGroup();
      group.id = c.getLong(c.getColumnIndex(ContactsContract.Groups._ID));
      group.title = c.getString(c.getColumnIndex(ContactsContract.Groups.TITLE));
      groups.add(group);
      c.moveToNext();
    }
    c.close();

    ContactGroup[] groupArray = new ContactGroup[groups.size()];
    groups.copyInto(groupArray);

    return groupArray;
  }

  @Override
  public final int countContactsInGroup(long groupId)
  {
    // Counts distinct raw contacts that have a membership row for groupId. Keys are boxed Long
    // values, so repeated membership rows of one raw contact add one entry; the Contact values
    // only fill the map.
    ContentResolver resolver = context.getContentResolver();

    Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI, new String[]
    { ContactsContract.Data.RAW_CONTACT_ID }, ContactsContract.Data.MIMETYPE + "=? and " + GroupMembership.GROUP_ROW_ID + "=?", new String[]
    { GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(groupId) }, null);

    c.moveToFirst();
    HashMap map = new HashMap();
    while (!c.isAfterLast())
    {
      long value = c.getLong(c.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
      if (!map.containsKey(value))
      {
        Contact contact = new Contact();
        contact.id = value;
        map.put(value, contact);
      }

      c.moveToNext();
    }

    c.close();

    return map.size();
  }

  @Override
  public final boolean deleteGroups(long[] groupIds)
  {

    // Deletes the groups by id in one batch; ContactsContract.AUTHORITY is the
    // com.android.contacts authority the other batches name. Without the sync-adapter parameter
    // the provider marks groups deleted, and getGroups and groupExists filter on DELETED=0.
    ArrayList<ContentProviderOperation> list = new ArrayList<ContentProviderOperation>();

    for (int i = 0; i < groupIds.length; i++)
    {
      list.add(ContentProviderOperation.newDelete(ContactsContract.Groups.CONTENT_URI).withSelection(ContactsContract.Groups._ID + "=?", new String[]
      { String.valueOf(groupIds[i]) }).withYieldAllowed(true).build());
    }

    ContentResolver resolver = context.getContentResolver();

    try
    {
      resolver.applyBatch(ContactsContract.AUTHORITY, list);
      return true;
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
    catch (OperationApplicationException e)
    {
      e.printStackTrace();
    }

    return false;
  }

  @Override
  public final Contact[] getContactsWithNames(String accountName, String accountType)
  {
    // Lists non-deleted raw contacts with only id and display name, ordered by name. The query
    // returns every data row sorted by data1. Each raw contact is unseen, broken (rows seen but no
    // name row yet) or complete (name row seen). A contact joins the result when its first name
    // row appears, so the result follows the sorted name values.
    Uri uri = RawContactsEntity.CONTENT_URI;

    if (accountName != null && accountName.trim().length() > 0 && accountType != null && accountType.trim().length() > 0)
    {
      uri = RawContactsEntity.CONTENT_URI.buildUpon().appendQueryParameter(RawContacts.ACCOUNT_NAME, accountName).appendQueryParameter(RawContacts.ACCOUNT_TYPE, accountType).build();
    }

    String selection = RawContacts.DELETED + "=?";
    String[] args =
    { String.valueOf(0) };

    ContentResolver resolver = context.getContentResolver();

    // RawContactsEntity._ID is the raw contact id, shared by all data rows of one raw contact.
    Cursor c = resolver.query(uri, new String[]
    { RawContactsEntity._ID, RawContactsEntity.MIMETYPE, RawContactsEntity.DATA1 }, selection, args, RawContactsEntity.DATA1 + " asc");

    Vector contacts = new Vector();
    HashMap completeNameMap = new HashMap();
    HashMap brokenNameMap = new HashMap();

    c.moveToFirst();
    while (!c.isAfterLast())
    {
      long id = c.getLong(c.getColumnIndex(RawContactsEntity._ID));
      String mime = c.getString(c.getColumnIndex(RawContactsEntity.MIMETYPE));

      if (completeNameMap.containsKey(id))
      {
        // A further name row for a contact that is already complete overwrites displayName without
        // moving it in the list.
        if (mime != null && mime.equalsIgnoreCase(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE))
        {
          ((Contact) completeNameMap.get(id)).displayName = c.getString(c.getColumnIndex(RawContactsEntity.DATA1));
        }
      }
      else if (brokenNameMap.containsKey(id))
      {
        if (mime != null && mime.equalsIgnoreCase(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE))
        {
          Contact contact = (Contact) brokenNameMap.get(id);
          contact.displayName = c.getString(c.getColumnIndex(RawContactsEntity.DATA1));

          brokenNameMap.remove(Long.valueOf(id));
          contacts.add(contact);

          completeNameMap.put(id, contact);
        }
      }
      else
      {
        if (mime != null && mime.equalsIgnoreCase(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE))
        {
          Contact contact = new Contact();
          contact.id = id;
          contact.displayName = c.getString(c.getColumnIndex(RawContactsEntity.DATA1));

          contacts.add(contact);
          completeNameMap.put(id, contact);
        }
        else
        {
          Contact contact = new Contact();
          contact.id = id;
          brokenNameMap.put(id, contact);
        }
      }

      c.moveToNext();
    }

    c.close();

    // Raw contacts that never showed a name row are each inserted at index 0, so they lead the
    // result in the reverse of HashMap iteration order, which is unspecified. Example:
    // data1-sorted rows (5, phone, 123), (3, name, Ann), (5, name, Bob), (8, email, x) add 3 and
    // 5, then put 8 in front: [8, 3, 5].
    Object[] remainContacts = brokenNameMap.values().toArray();
    for (int i = 0; i < remainContacts.length; i++)
    {
      Contact contact = (Contact) remainContacts[i];
      contacts.add(0, contact);
    }

    Contact[] contactArray = new Contact[contacts.size()];
    contacts.copyInto(contactArray);

    return contactArray;
  }

  @Override
  public final String getGroupTitle(long groupId)
  {
    // Returns the title of the group with that id, or null when no row matches; deleted groups are
    // not excluded.
    ContentResolver resolver = context.getContentResolver();

    Cursor c = resolver.query(ContactsContract.Groups.CONTENT_URI, new String[]
    { ContactsContract.Groups.TITLE }, ContactsContract.Groups._ID + "=?", new String[]
    { String.valueOf(groupId) }, null);

    c.moveToFirst();
    String title = null;

    if (!c.isAfterLast())
    {
      title = c.getString(c.getColumnIndex(ContactsContract.Groups.TITLE));
    }

    c.close();

    return title;
  }

  @Override
  public final boolean deletePinyinEntries(long[] ids)
  {
    // Deletes the pinyin rows of the listed raw contacts, one raw_contact_id=? per id joined by
    // or. With null or empty ids the selection stays null and every pinyin row is deleted, as
    // clearPinyin does.
    SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();

    String selection = null;
    String[] args = null;

    if (ids != null && ids.length > 0)
    {
      args = new String[ids.length];
      StringBuffer condBuffer = new StringBuffer();

      for (int i = 0; i < ids.length; i++)
      {
        if (i > 0)
        {
          condBuffer.append(" or ");
        }
        condBuffer.append("raw_contact_id");
        condBuffer.append("=?");

        args[i] = String.valueOf(ids[i]);
      }

      selection = condBuffer.toString();
    }

    db.delete("pinyin", selection, args);

    db.close();
    return true;
  }

  @Override
  public final Cursor queryPinyinExcluding(long[] ids)
  {
    // Returns pinyin rows whose raw_contact_id is none of ids, sorted by first_letter and
    // positioned on the first row. Example: ids {2, 5} give raw_contact_id<>? and
    // raw_contact_id<>?. Null or empty ids return all rows.
    SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();

    String selection = null;
    String[] args = null;

    if (ids != null && ids.length > 0)
    {
      args = new String[ids.length];
      StringBuffer condBuffer = new StringBuffer();

      for (int i = 0; i < ids.length; i++)
      {
        if (i > 0)
        {
          condBuffer.append(" and ");
        }
        condBuffer.append("raw_contact_id");
        condBuffer.append("<>?");

        args[i] = String.valueOf(ids[i]);
      }

      selection = condBuffer.toString();
    }

    Cursor c = db.query("pinyin", new String[]
    { "raw_contact_id", "name", "first_letter" }, selection, args, null, null, "first_letter asc");

    c.moveToFirst();

    db.close();

    return c;
  }

  @Override
  public final boolean groupExists(long id)
  {
    // True when a non-deleted group with that id exists; the null projection fetches all columns,
    // but only the row count is used.
    ContentResolver resolver = context.getContentResolver();

    Cursor c = resolver.query(ContactsContract.Groups.CONTENT_URI, null, ContactsContract.Groups._ID + "=? and " + ContactsContract.Groups.DELETED + "=?", new String[]
    { String.valueOf(id), String.valueOf(0) }, null);

    int count = c.getCount();
    c.close();

    return count > 0;
  }
}
