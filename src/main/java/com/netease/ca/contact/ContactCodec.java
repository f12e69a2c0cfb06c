/*
 * Converts Contact objects to and from a table of text rows, which are read and written through
 * VcardReader and VcardWriter in the gbk encoding and whose header row is the columns array. On
 * export, writeFile runs collectFields to flatten one contact into a HashMap of pending values
 * keyed by label, where a key seen more than once holds a Vector. writeContact then drains that
 * map with takeValue into one or more rows. On import, readFile turns each data row into its own
 * Contact, filling its arrays through the add helpers and a shared scratch Vector. The type and
 * protocol codes chosen on import are the ones collectFields maps back to the same columns on
 * export.
 */
package com.netease.ca.contact;

import com.netease.ca.data.model.AddressInfo;
import com.netease.ca.data.model.Contact;
import com.netease.ca.data.model.ContactDetail;
import com.netease.ca.data.model.ContactEvent;
import com.netease.ca.data.model.EmailEntry;
import com.netease.ca.data.model.ImEntry;
import com.netease.ca.data.model.OrganizationEntry;
import com.netease.ca.data.model.RelationEntry;
import com.netease.ca.data.model.WebsiteEntry;
import com.netease.ca.util.vcard.VcardReader;
import com.netease.ca.util.vcard.VcardWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

/**
 * encode and decode contact data from/to external storage.
 */
public final class ContactCodec {
    /**
     * Header row written by writeFile, and the names readFile looks values up by. writeContact
     * emits exactly one field per entry in this same order, 55 in all. Adding, removing or moving
     * a column means changing the writeField sequence in step, or every later field lands under
     * the wrong header.
     */
    private static final String[] columns = new String[]{
        "Notes",
        "Birthday",
        "Business Phone",
        "Business Phone 2",
        "Business Fax",
        "Home Fax",
        "Home Phone",
        "Home Phone 2",
        "Mobile Phone",
        "Car Phone",
        "Pager",
        "E-mail Address",
        "E-mail 2 Address",
        "E-mail 3 Address",
        "Business City",
        "Business Country",
        "Business Postal Code",
        "Business State",
        "Business Street",
        "Office Location",
        "Home City",
        "Home Country",
        "Home Postal Code",
        "Home State",
        "Home Street",
        "Other City",
        "Other Country",
        "Other Postal Code",
        "Other State",
        "Other Street",
        "Web Page",
        "Department",
        "Company",
        "First Name",
        "Middle Name",
        "Suffix",
        "Last Name",
        "Title",
        "Job Title",
        "Categories",
        "Spouse",
        "Manager's Name",
        "Assistant's Name",
        "Anniversary",
        "Children",
        "Assistant's Phone",
        "Radio Phone",
        "Company Main Phone",
        "Other phone",
        "IM1",
        "IM2",
        "IM3",
        "Account",
        "version",
        "server id"
    };

    /**
     * Takes the next pending value for key. A plain value is returned and its key removed, a
     * Vector gives up its first element, and a missing key yields an empty string so the column is
     * written blank. Example: after putValue stored a, b, c under Mobile Phone, the first row gets
     * a and leaves a Vector of b, c. The second row gets b, and the lone c is stored back as a
     * plain value. The third row gets c and the key is gone.
     */
    private static Object takeValue(HashMap values, String key) {
        Object value = values.get(key);
        if (value == null) {
            value = "";
        } else if (value instanceof Vector) {
            Vector v = (Vector)value;
            value = v.remove(0);
            // putValue only builds a Vector from two or more values, so at least one element
            // remains after a removal. Collapsing the last one back to a plain value means a
            // Vector is never left empty, and the next take falls through to the removal branch.
            if (v.size() == 1) { // simplify
                values.put(key, v.elementAt(0));
            }
        } else {
            // Removing consumed keys is what shrinks the map. writeContact repeats rows until the
            // map is empty, so each key stored in values has to be taken somewhere in a row.
            values.remove(key);
        }
        return value;
    }

    /**
     * Fills values with the contact's non-blank entries. Each is keyed either by a column name or
     * by one of the labels Business address, Home address, Other address or Organization; for
     * those labels the whole entry object is stored, and writeContact splits it into several
     * columns. Entries of one kind queue under the same key in array order, so the first one lands
     * in the first row. Null arrays are skipped. Every key this method can produce must also be
     * taken by writeContact, because that loop runs until the map is empty.
     */
    private static void collectFields(HashMap values, Contact contact) {
        // iterate all fields
        if (contact.phones != null && contact.phones.length > 0) {
            for (int i = 0; i < contact.phones.length; ++i) {
                ContactDetail item = contact.phones[i];
                // Maps the phone type code to its column. Any code not listed, including the 7
                // that readFile assigns to Other phone, falls into Other phone. A second type 3 or
                // type 1 phone reaches the Business Phone 2 or Home Phone 2 column, because
                // writeContact takes those keys twice per row.
                String key = item.type == 3 ?
                    "Business Phone"
                    :
                    item.type == 4 ?
                    "Business Fax"
                    :
                    item.type == 5 ?
                    "Home Fax"
                    :
                    item.type == 1 ?
                    "Home Phone"
                    :
                    item.type == 2 ?
                    "Mobile Phone"
                    :
                    item.type == 9 ?
                    "Car Phone"
                    :
                    item.type == 6 ?
                    "Pager"
                    :
                    item.type == 19 ?
                    "Assistant's Phone"
                    :
                    item.type == 14 ?
                    "Radio Phone"
                    :
                    item.type == 10 ?
                    "Company Main Phone"
                    :
                    "Other phone";
                if (!isBlank(item.number)) {
                    putValue(values, key, item.number);
                }
            }
        }

        if (contact.emails != null && contact.emails.length > 0) {
            for (int i = 0; i < contact.emails.length; ++i) {
                EmailEntry item = contact.emails[i];
                // Type 2 is the first e-mail column and type 1 the second, the same codes readFile
                // assigns when reading them. Every other code goes to the third column.
                String key = (
                    item.type == 2 ?
                      "E-mail Address"
                      :
                      item.type == 1 ?
                      "E-mail 2 Address"
                      :
                      "E-mail 3 Address"
                  );
                if (!isBlank(item.address)) {
                    putValue(values, key, item.address);
                }
            }
        }

        if (contact.addresses != null && contact.addresses.length > 0) {
            for (int i = 0; i < contact.addresses.length; ++i) {
                AddressInfo item = contact.addresses[i];
                // Addresses of type 2 are business and type 1 home. Any other type, such as the 3
                // that readFile gives the Other columns, is stored as an other address.
                String key = (
                    item.type == 2 ?
                      "Business address"
                      :
                      item.type == 1 ?
                      "Home address"
                      :
                      "Other address"
                  );
                // An address is kept only if one of the five fields written on export has text.
                // Other AddressInfo fields are neither checked nor written.
                if (!isBlank(item.city)
                    || !isBlank(item.country)
                    || !isBlank(item.postcode)
                    || !isBlank(item.region)
                    || !isBlank(item.street))
                {
                    putValue(values, key, item);
                }
            }
        }

        if (contact.organizations != null && contact.organizations.length > 0) {
            for (int i = 0; i < contact.organizations.length; ++i) {
                OrganizationEntry item = contact.organizations[i];
                // The entry is kept whole because its fields go to columns spread across the row:
                // office location after the business address, department and company after the web
                // page, and title and job title after the names.
                if (!isBlank(item.officeLocation)
                    || !isBlank(item.department)
                    || !isBlank(item.company)
                    || !isBlank(item.title)
                    || !isBlank(item.jobDescription))
                {
                    putValue(values, "Organization", item);
                }
            }
        }

        if (contact.websites != null && contact.websites.length > 0) {
            for (int i = 0; i < contact.websites.length; ++i) {
                WebsiteEntry item = contact.websites[i];
                // Website types are not checked. Every non-blank URL queues for the single Web
                // Page column, so each extra URL adds a row.
                if (!isBlank(item.url)) {
                    putValue(values, "Web Page", item.url);
                }
            }
        }

        if (contact.notes != null && contact.notes.length > 0) {
            for (int i = 0; i < contact.notes.length; ++i) {
                if (!isBlank(contact.notes[i])) {
                    // Notes are stored with CRLF line breaks turned into bare LF.
                    putValue(values, "Notes", contact.notes[i].replace("\r\n", "\n"));
                }
            }
        }

        if (contact.events != null && contact.events.length > 0) {
            for (int i = 0; i < contact.events.length; ++i) {
                ContactEvent item = contact.events[i];
                // Only birthday (type 3) and anniversary (type 1) have columns. Events of any
                // other type get a null key and are dropped by the check below.
                String key = (
                    item.type == 3 ?
                      "Birthday"
                      :
                      item.type == 1 ?
                      "Anniversary"
                      :
                      null
                  );
                if (key != null && !isBlank(item.startDate)) {
                    putValue(values, key, item.startDate);
                }
            }
        }

        if (contact.relations != null && contact.relations.length > 0) {
            for (int i = 0; i < contact.relations.length; ++i) {
                RelationEntry item = contact.relations[i];
                // Relation types 14, 7, 1 and 3 match the codes readFile assigns. Any other
                // relation type has no column and is dropped.
                String key = (
                    item.type == 14 ?
                      "Spouse"
                      :
                      item.type == 7 ?
                      "Manager's Name"
                      :
                      item.type == 1 ?
                      "Assistant's Name"
                      :
                      item.type == 3 ?
                      "Children"
                      :
                      null
                  );
                if (key != null && !isBlank(item.name)) {
                    putValue(values, key, item.name);
                }
            }
        }

        if (contact.ims != null && contact.ims.length > 0) {
            for (int i = 0; i < contact.ims.length; ++i) {
                ImEntry item = contact.ims[i];
                // Protocol 4 goes to IM1 and protocol 1 to IM2, and protocol -1 with the custom
                // name protocol_sina goes to IM3. Any other IM keeps a null key and is not
                // written.
                String key = (
                    item.protocol == 4 ?
                      "IM1"
                      :
                      null
                  );
                if (item.protocol == 1) {
                    key = "IM2";
                }
                if (item.protocol == -1
                    && "protocol_sina".equals(item.customProtocol))
                {
                    key = "IM3";
                }

                if (key != null && !isBlank(item.data)) {
                    putValue(values, key, item.data);
                }
            }
        }
    }

    /**
     * Writes one row per pass until every pending value is taken, so entries beyond the columns of
     * their kind spill into extra rows. Names, version and server id are repeated on every row,
     * and one row is written when values starts empty. Example: three mobile numbers give three
     * rows, with each row holding one of them.
     */
    private static void writeContact(HashMap values, Contact contact, VcardWriter writer) throws java.io.IOException {
        // values left over from one row are written into further rows
        do {
            // Each pass emits fields in exactly the order of columns. The address and organization
            // branches below write the same number of fields whether or not a value exists, which
            // keeps every row aligned with the header.
            writer.writeField((String)takeValue(values, "Notes"));
            writer.writeField((String)takeValue(values, "Birthday"));
            writer.writeField((String)takeValue(values, "Business Phone"));
            // Taking the same key a second time fills the Business Phone 2 column with the next
            // queued business number, or leaves it blank.
            writer.writeField((String)takeValue(values, "Business Phone"));
            writer.writeField((String)takeValue(values, "Business Fax"));
            writer.writeField((String)takeValue(values, "Home Fax"));
            writer.writeField((String)takeValue(values, "Home Phone"));
            // Likewise, the second take fills the Home Phone 2 column.
            writer.writeField((String)takeValue(values, "Home Phone"));
            writer.writeField((String)takeValue(values, "Mobile Phone"));
            writer.writeField((String)takeValue(values, "Car Phone"));
            writer.writeField((String)takeValue(values, "Pager"));
            writer.writeField((String)takeValue(values, "E-mail Address"));
            writer.writeField((String)takeValue(values, "E-mail 2 Address"));
            writer.writeField((String)takeValue(values, "E-mail 3 Address"));
            // takeValue returns an empty string when no address is pending, so a String here means
            // five blank fields. Otherwise the stored AddressInfo is written as city, country,
            // postcode, region and street, matching the header order.
            Object value = takeValue(values, "Business address");
            if (value instanceof String) {
                writer.writeField("");
                writer.writeField("");
                writer.writeField("");
                writer.writeField("");
                writer.writeField("");
            } else {
                AddressInfo adr = (AddressInfo)value;
                if (!isBlank(adr.city)) {
                    writer.writeField(adr.city);
                } else {
                    writer.writeField("");
                }
                if (!isBlank(adr.country)) {
                    writer.writeField(adr.country);
                } else {
                    writer.writeField("");
                }
                if (!isBlank(adr.postcode)) {
                    writer.writeField(adr.postcode);
                } else {
                    writer.writeField("");
                }
                if (!isBlank(adr.region)) {
                    writer.writeField(adr.region);
                } else {
                    writer.writeField("");
                }
                if (!isBlank(adr.street)) {
                    writer.writeField(adr.street);
                } else {
                    writer.writeField("");
                }
            }
            // One organization entry is taken per row and kept in org. The office location written
            // here and the department, company, title and job title written later in the row
            // therefore all come from the same entry.
            Object orgValue = takeValue(values, "Organization");
            OrganizationEntry org = null;
            if (!(orgValue instanceof String)) {
                org = (OrganizationEntry)orgValue;
                if (!isBlank(org.officeLocation)) {
                    writer.writeField(org.officeLocation);
                } else {
                    writer.writeField("");
                }
            } else {
                writer.writeField("");
            }
            value = takeValue(values, "Home address");
            if (value instanceof String) {
                writer.writeField("");
                writer.writeField("");
                writer.writeField("");
                writer.writeField("");
                writer.writeField("");
            } else {
                AddressInfo adr = (AddressInfo)value;
                if (!isBlank(adr.city)) {
                    writer.writeField(adr.city);
                } else {
                    writer.writeField("");
                }
                if (!isBlank(adr.country)) {
                    writer.writeField(adr.country);
                } else {
                    writer.writeField("");
                }
                if (!isBlank(adr.postcode)) {
                    writer.writeField(adr.postcode);
                } else {
                    writer.writeField("");
                }
                if (!isBlank(adr.region)) {
                    writer.writeField(adr.region);
                } else {
                    writer.writeField("");
                }
                if (!isBlank(adr.street)) {
                    writer.writeField(adr.street);
                } else {
                    writer.writeField("");
                }
            }
            value = takeValue(values, "Other address");
            if (value instanceof String) {
                writer.writeField("");
                writer.writeField("");
                writer.writeField("");
                writer.writeField("");
                writer.writeField("");
            } else {
                AddressInfo adr = (AddressInfo)value;
                if (!isBlank(adr.city)) {
                    writer.writeField(adr.city);
                } else {
                    writer.writeField("");
                }
                if (!isBlank(adr.country)) {
                    writer.writeField(adr.country);
                } else {
                    writer.writeField("");
                }
                if (!isBlank(adr.postcode)) {
                    writer.writeField(adr.postcode);
                } else {
                    writer.writeField("");
                }
                if (!isBlank(adr.region)) {
                    writer.writeField(adr.region);
                } else {
                    writer.writeField("");
                }
                if (!isBlank(adr.street)) {
                    writer.writeField(adr.street);
                } else {
                    writer.writeField("");
                }
            }
            writer.writeField((String)takeValue(values, "Web Page"));

            if (org != null) {
                if (!isBlank(org.department)) {
                    writer.writeField(org.department);
                } else {
                    writer.writeField("");
                }
                if (!isBlank(org.company)) {
                    writer.writeField(org.company);
                } else {
                    writer.writeField("");
                }
            } else {
                writer.writeField("");
                writer.writeField("");
            }
            // Names are not queued values, so they are repeated on every row the contact spills
            // into.
            if (!isBlank(contact.givenName)) {
                writer.writeField(contact.givenName);
            } else {
                writer.writeField("");
            }
            if (!isBlank(contact.middleName)) {
                writer.writeField(contact.middleName);
            } else {
                writer.writeField("");
            }
            if (!isBlank(contact.suffix)) {
                writer.writeField(contact.suffix);
            } else {
                writer.writeField("");
            }
            if (!isBlank(contact.familyName)) {
                writer.writeField(contact.familyName);
            } else {
                writer.writeField("");
            }
            if (org != null) {
                if (!isBlank(org.title)) {
                    writer.writeField(org.title);
                } else {
                    writer.writeField("");
                }
                if (!isBlank(org.jobDescription)) {
                    writer.writeField(org.jobDescription);
                } else {
                    writer.writeField("");
                }
            } else {
                writer.writeField("");
                writer.writeField("");
            }
            // Categories column, always written empty.
            writer.writeField("");
            writer.writeField((String)takeValue(values, "Spouse"));
            writer.writeField((String)takeValue(values, "Manager's Name"));
            writer.writeField((String)takeValue(values, "Assistant's Name"));
            writer.writeField((String)takeValue(values, "Anniversary"));
            writer.writeField((String)takeValue(values, "Children"));
            writer.writeField((String)takeValue(values, "Assistant's Phone"));
            writer.writeField((String)takeValue(values, "Radio Phone"));
            writer.writeField((String)takeValue(values, "Company Main Phone"));
            writer.writeField((String)takeValue(values, "Other phone"));
            writer.writeField((String)takeValue(values, "IM1"));
            writer.writeField((String)takeValue(values, "IM2"));
            writer.writeField((String)takeValue(values, "IM3"));
            // Account column, always written empty.
            writer.writeField("");
            // version is written as a decimal integer, the form readFile parses back with
            // Integer.parseInt.
            writer.writeField(String.valueOf(contact.version));
            if (!isBlank(contact.serverId)) {
                writer.writeField(contact.serverId);
            } else {
                writer.writeField("");
            }
            // Ends the row. If values still holds entries, the loop writes another row for the
            // same contact.
            writer.newLine();
        } while (values.size() > 0);
    }

    /**
     * Null, empty and whitespace-only strings all count as blank.
     */
    private static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    /**
     * Queues val under key. The first value is stored plain, a second turns the entry into a
     * Vector of both, and later ones are appended. Example: putting x, then y, then z leaves a
     * Vector of x, y, z, which takeValue hands out one row at a time.
     */
    private static void putValue(HashMap values, String key, Object val) {
        Object v2 = values.get(key);
        if (v2 == null) {
            values.put(key, val);
        } else if (v2 instanceof Vector) {
            Vector v = (Vector)v2;
            v.add(val);
        } else {
            Vector v = new Vector();
            v.add(v2);
            v.add(val);
            values.put(key, v);
        }
    }

    /**
     * Write local contact data to external storage.
     */
    public static void writeFile(Contact[] contacts, String path) throws java.io.IOException {
        // I/O failures are printed and passed on to the caller; other failures are only printed.
        // Either way a partly written file may be left.
        try {
            // Any existing file at path is deleted and recreated, so the output never mixes with
            // earlier content.
            File f = new File(path);
            if (f.exists()) {
                f.delete();
            }
            f.createNewFile();
            FileOutputStream fos = new FileOutputStream(f);
            // The writer uses the gbk encoding, the same one readFile reads with.
            VcardWriter writer = new VcardWriter(fos, "gbk");
            try {
                // write the first line
                writer.writeRecord(columns);

                // write the second line and after
                HashMap values = new HashMap();
                // A single map is reused for every contact. writeContact drains it to empty, and
                // the clear makes sure the next contact starts from an empty map.
                for (int i = 0; i < contacts.length; ++i) {
                    collectFields(values, contacts[i]);
                    writeContact(values, contacts[i], writer);
                    values.clear();
                }
            } finally {
                // The writer is closed in finally, so the stream is released even when a row write
                // throws.
                writer.close();
            }
        } catch (java.io.IOException ioe) {
            ioe.printStackTrace();
            // The IOException is rethrown after printing, so callers learn that the export failed.
            throw ioe;
        } catch (Exception e) {
            // unexpected error
        	e.printStackTrace();
        }
    }

    /**
     * Appends a phone with the given type code unless str is blank, so empty columns produce no
     * entry.
     */
    private static void addPhone(Vector values, String str, int type) {
        if (!isBlank(str)) {
            ContactDetail e = new ContactDetail();
            e.number = str;
            e.type = type;
            values.add(e);
        }
    }

    private static void addEmail(Vector values, String str, int type) {
        if (!isBlank(str)) {
            EmailEntry e = new EmailEntry();
            e.address = str;
            e.type = type;
            values.add(e);
        }
    }

    private static void addRelation(Vector values, String str, int type) {
        if (!isBlank(str)) {
            RelationEntry e = new RelationEntry();
            e.name = str;
            e.type = type;
            values.add(e);
        }
    }

    /**
     * Appends an address unless street, city, state, zip and country are all blank. The
     * isBlank(null) terms are always true, so their negations never decide the result. Fields with
     * no column (formattedAddress, label, pobox, neighborhood) are set to null.
     */
    private static void addAddress(Vector values, int type, String street, String city, String state, String zip, String country) {
        if (!isBlank(null)
            || !isBlank(street)
            || !isBlank(null)
            || !isBlank(null)
            || !isBlank(city)
            || !isBlank(state)
            || !isBlank(zip)
            || !isBlank(country))
            {
            AddressInfo e = new AddressInfo();
            e.formattedAddress = null;
            e.type = type;
            e.label = null;
            e.street = street;
            e.pobox = null;
            e.neighborhood = null;
            e.city = city;
            e.region = state;
            e.postcode = zip;
            e.country = country;
            values.add(e);
        }
    }

    /**
     * Every IM read is given type 1 and the protocol of the IM column it came from, the one
     * collectFields maps back to that column.
     */
    private static void addIm(Vector values, String str, int protocol, String customProtocol) {
        if (!isBlank(str)) {
            ImEntry e = new ImEntry();
            e.data = str;
            e.type = 1;
            e.label = null;
            e.protocol = protocol;
            e.customProtocol = customProtocol;
            values.add(e);
        }
    }

    /**
     * Appends an event whose startDate is the raw column text, unparsed, unless that text is
     * blank.
     */
    private static void addDate(Vector values, String str, int type) {
        if (!isBlank(str)) {
            ContactEvent e = new ContactEvent();
            e.startDate = str;
            e.type = type;
            values.add(e);
        }
    }

    /**
     * Read external contact file into local storage.
     */
    public static Contact[] readFile(String path) {
        // Returns one Contact per data row, in file order, or null if any exception is raised
        // while opening or reading. A contact that writeFile spilled over several rows comes back
        // as several contacts. The later ones hold only the overflow values plus the repeated
        // names, version and server id.
        try {
            // using vectors to do temporary operation
            Vector contacts = new Vector();
            // Scratch list shared by every field group of a row. Each group copies it into a typed
            // array and empties it, so it is empty before the next group starts. A group with no
            // non-blank values leaves that contact array unassigned rather than empty.
            Vector values = new Vector();

            FileInputStream fis = new FileInputStream(path);
            VcardReader reader = new VcardReader(fis, "gbk");
            // The header is read before any row, and values are then fetched by column name rather
            // than by position.
            reader.readHeader();
            String tmp = null;
            while (reader.nextRow()) {
                Contact contact = new Contact();
                // Each row yields at most one note, from the Notes column.
                tmp = reader.getValue("Notes");
                if (!isBlank(tmp)) {
                    values.add(tmp);
                }
                if (values.size() > 0) {
                    String[] arr = new String[values.size()];
                    values.copyInto(arr);
                    contact.notes = arr;
                    values.removeAllElements();
                }

                // Birthday becomes event type 3 and Anniversary type 1, the codes collectFields
                // maps back to those columns.
                addDate(values, reader.getValue("Birthday"), 3);
                addDate(values, reader.getValue("Anniversary"), 1);
                if (values.size() > 0) {
                    ContactEvent[] arr = new ContactEvent[values.size()];
                    values.copyInto(arr);
                    contact.events = arr;
                    values.removeAllElements();
                }

                // Business Phone 2 and Home Phone 2 reuse the type of the first column. On export,
                // both numbers therefore queue under one key and fill the two columns again. Other
                // phone is given type 7.
                addPhone(values, reader.getValue("Business Phone"), 3);
                addPhone(values, reader.getValue("Business Phone 2"), 3);
                addPhone(values, reader.getValue("Business Fax"), 4);
                addPhone(values, reader.getValue("Home Fax"), 5);
                addPhone(values, reader.getValue("Home Phone"), 1);
                addPhone(values, reader.getValue("Home Phone 2"), 1);
                addPhone(values, reader.getValue("Mobile Phone"), 2);
                addPhone(values, reader.getValue("Car Phone"), 9);
                addPhone(values, reader.getValue("Pager"), 6);
                addPhone(values, reader.getValue("Assistant's Phone"), 19);
                addPhone(values, reader.getValue("Radio Phone"), 14);
                addPhone(values, reader.getValue("Company Main Phone"), 10);
                addPhone(values, reader.getValue("Other phone"), 7);
                if (values.size() > 0) {
                    ContactDetail[] arr = new ContactDetail[values.size()];
                    values.copyInto(arr);
                    contact.phones = arr;
                    values.removeAllElements();
                }

                // The three e-mail columns get types 2, 1 and 3, in that order.
                addEmail(values, reader.getValue("E-mail Address"), 2);
                addEmail(values, reader.getValue("E-mail 2 Address"), 1);
                addEmail(values, reader.getValue("E-mail 3 Address"), 3);
                if (values.size() > 0) {
                    EmailEntry[] arr = new EmailEntry[values.size()];
                    values.copyInto(arr);
                    contact.emails = arr;
                    values.removeAllElements();
                }

                // Only one organization is read per row. It is attached only when one of its five
                // fields has text.
                OrganizationEntry org = new OrganizationEntry();
                org.officeLocation = reader.getValue("Office Location");
                org.department = reader.getValue("Department");
                org.company = reader.getValue("Company");
                org.title = reader.getValue("Title");
                org.jobDescription = reader.getValue("Job Title");
                if (!isBlank(org.officeLocation)
                    || !isBlank(org.department)
                    || !isBlank(org.company)
                    || !isBlank(org.title)
                    || !isBlank(org.jobDescription))
                {
                    contact.organizations = new OrganizationEntry[]{org};
                }

                // Spouse, manager, assistant and children become relation types 14, 7, 1 and 3.
                addRelation(values, reader.getValue("Spouse"), 14);
                addRelation(values, reader.getValue("Manager's Name"), 7);
                addRelation(values, reader.getValue("Assistant's Name"), 1);
                addRelation(values, reader.getValue("Children"), 3);
                if (values.size() > 0) {
                    RelationEntry[] arr = new RelationEntry[values.size()];
                    values.copyInto(arr);
                    contact.relations = arr;
                    values.removeAllElements();
                }

                // Business, home and other addresses get types 2, 1 and 3.
                addAddress(
                    values,
                    2,
                    reader.getValue("Business Street"),
                    reader.getValue("Business City"),
                    reader.getValue("Business State"),
                    reader.getValue("Business Postal Code"),
                    reader.getValue("Business Country"));

                addAddress(
                    values,
                    1,
                    reader.getValue("Home Street"),
                    reader.getValue("Home City"),
                    reader.getValue("Home State"),
                    reader.getValue("Home Postal Code"),
                    reader.getValue("Home Country"));

                addAddress(
                    values,
                    3,
                    reader.getValue("Other Street"),
                    reader.getValue("Other City"),
                    reader.getValue("Other State"),
                    reader.getValue("Other Postal Code"),
                    reader.getValue("Other Country"));

                if (values.size() > 0) {
                    AddressInfo[] arr = new AddressInfo[values.size()];
                    values.copyInto(arr);
                    contact.addresses = arr;
                    values.removeAllElements();
                }

                String str = reader.getValue("Web Page");
                if (!isBlank(str)) {
                    WebsiteEntry web = new WebsiteEntry();
                    web.url = str;
                    // Website type 5 is fixed, and collectFields ignores website types.
                    web.type = 5;
                    contact.websites = new WebsiteEntry[]{web};
                }

                // Name fields are copied as read, with no blank check.
                contact.givenName = reader.getValue("First Name");
                contact.middleName = reader.getValue("Middle Name");
                contact.suffix = reader.getValue("Suffix");
                contact.familyName = reader.getValue("Last Name");

                // The IM columns get protocols 4, 1 and -1 (with the custom name protocol_sina),
                // matching the IM1, IM2 and IM3 keys in collectFields.
                addIm(values, reader.getValue("IM1"), 4, null);
                addIm(values, reader.getValue("IM2"), 1, null);
                addIm(values, reader.getValue("IM3"), -1, "protocol_sina");
                if (values.size() > 0) {
                    ImEntry[] arr = new ImEntry[values.size()];
                    values.copyInto(arr);
                    contact.ims = arr;
                    values.removeAllElements();
                }

                try {
                    // On failure, version keeps the value that a new Contact has.
                    contact.version = Integer.parseInt(reader.getValue("version"));
                } catch (Exception ne){
                    // version column missing or not numeric
                    ne.printStackTrace();
                }
                // The server id is taken as read, blank or not.
                contact.serverId = reader.getValue("server id");
                contacts.add(contact);
            }

            reader.close();

            // Copies the collected rows into the result. A file with a header and no rows gives an
            // empty array, not null.
            Contact[] arr = new Contact[contacts.size()];
            contacts.copyInto(arr);
            return arr;
        } catch (java.io.IOException ioe) {
            ioe.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reached only after an exception. Null tells the caller the read failed, which is
        // distinct from the empty array of a file with no rows.
        return null;
    }
};
