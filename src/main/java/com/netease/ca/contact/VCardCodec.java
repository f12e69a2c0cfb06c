/*
 * Converts between arrays of Contact models and vCard text in both directions, and loads a vCard
 * file from a path into Contact models. toVCard builds one VcardEntry per contact and writes the
 * first value of each known type into a fixed property key. It folds repeated and unsupported
 * values into a single NOTE property, then serialises all entries through VcardCollection.
 * parseVCard goes the other way with VcardParser, reading the same fixed keys back into typed
 * detail arrays, so values that were moved into NOTE come back only as note text. importVCardFile
 * reads a whole file into a string and hands it to parseVCard, and the class itself holds no
 * fields between calls.
 */
package com.netease.ca.contact;

import com.netease.ca.net.FileResource;
import com.netease.ca.net.Logger;
import com.netease.ca.data.model.AddressInfo;
import com.netease.ca.data.model.Contact;
import com.netease.ca.data.model.ContactDetail;
import com.netease.ca.data.model.ContactEvent;
import com.netease.ca.data.model.EmailEntry;
import com.netease.ca.data.model.ImEntry;
import com.netease.ca.data.model.NicknameEntry;
import com.netease.ca.data.model.OrganizationEntry;
import com.netease.ca.data.model.WebsiteEntry;
import com.netease.ca.util.vcard.VcardCollection;
import com.netease.ca.util.vcard.VcardEntry;
import com.netease.ca.util.vcard.VcardParser;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Static helpers whose numeric type codes are shared by both directions. For example, cell numbers
 * are type 2 when written and type 2 again when read back, so the codes used in toVCard and
 * parseVCard have to match.
 */
public final class VCardCodec {
    // Values without a matching vCard property are collected into the NOTE property.
    public static final String toVCard(final Contact[] con) {
        // Returns null for a null or empty array, not an empty vCard string. Otherwise each
        // contact yields exactly one VcardEntry, in array order.
        if (con == null || con.length <= 0) {
            return null;
        }
        // Holds the VcardEntry objects in the same order as the input array; they are wrapped in
        // one VcardCollection at the end.
        final List container = new ArrayList();
        // Scratch list of phone numbers of types 0 and 7 for the contact being built. It is
        // emptied at the end of the phone step, so no numbers carry over into the next contact.
        final Vector extraTels = new Vector();
        // Scratch list shared by the email step, where it holds EmailEntry of types 0 and 4, and,
        // after being cleared, by the website step, where it holds WebsiteEntry of types 0 and 7.
        // Each step casts to its own type, so the list has to be empty when a step starts.
        final Vector extraEmails = new Vector();
        // Each contact is encoded into its own VcardEntry; the two scratch vectors are the only
        // state that outlives an iteration.
        for (int i = 0; i < con.length; ++i) {
            // Stays true while no typed number was handled; then the first general number becomes the cell number.
            boolean noCell = true;
            final Contact contact = con[i];
            final VcardEntry vcard = new VcardEntry();
            // Identity and bookkeeping values go into UID and custom X- properties. parseVCard
            // reads the same four keys back and parses X-CLIENT-ID and X-CLIENT-VERSION as
            // numbers.
            vcard.addProperty("X-OP", contact.action);
            vcard.addProperty("UID", contact.serverId);
            vcard.addProperty("X-CLIENT-ID", Long.toString(contact.id));
            vcard.addProperty("X-CLIENT-VERSION", Integer.toString(contact.version));
            // Builds the structured name as family;given;middle;prefix;suffix, leaving an empty
            // slot for each null part, so there are always five slots. Example: family Doe and
            // given Jane with the other parts null give Doe;Jane;;; .
            String str2Write = "";
            if (contact.familyName != null) {
                str2Write = str2Write + contact.familyName;
            }
            String str2Write2 = str2Write + ";";
            if (contact.givenName != null) {
                str2Write2 = str2Write2 + contact.givenName;
            }
            String str2Write3 = str2Write2 + ";";
            if (contact.middleName != null) {
                str2Write3 = str2Write3 + contact.middleName;
            }
            String str2Write4 = str2Write3 + ";";
            if (contact.prefix != null) {
                str2Write4 = str2Write4 + contact.prefix;
            }
            String str2Write5 = str2Write4 + ";";
            if (contact.suffix != null) {
                str2Write5 = str2Write5 + contact.suffix;
            }
            // The structured name is stored under FN; parseVCard splits FN on semicolons to
            // restore the parts.
            vcard.addProperty("FN", str2Write5);
            // Collects every value that has no vCard slot, one label:value line each. It starts
            // with the contact's own notes, each with CRLF turned into LF and ended by a newline.
            final StringBuilder extraNote = new StringBuilder(1000);
            if (contact.notes != null) {
                for (int j = 0; j < contact.notes.length; ++j) {
                    extraNote.append(contact.notes[j].replace("\r\n", "\n")).append("\n");
                }
            }
            // Phones are handled in two passes. A switch first fills typed properties or holds
            // back general numbers; a second pass then promotes one held-back number to cell or
            // writes the held-back numbers into the note.
            if (contact.phones != null) {
                for (int tels = contact.phones.length, k = 0; k < tels; ++k) {
                    final ContactDetail ct = contact.phones[k];
                    // A typed number fills its own property the first time, and a repeat of the
                    // same type goes into the note under a fixed label. Types 0 and 7 are held
                    // back, and types 8, 11, 12, 13, 15, 16, 17, 18 and 20 go straight to the
                    // note.
                    switch (ct.type) {
                        case 0: {
                            extraTels.add(ct);
                            continue;
                        }
                        // Home numbers differ from most types. A later home number goes to the
                        // note only once the stored value already contains
                        // VcardEntry.MULTI_VALUE_SEPARATOR; until then addProperty is called again
                        // for the same key. parseVCard splits this key and TEL;WORK;VOICE on that
                        // separator.
                        case 1: {
                            if (vcard.getProperty("TEL;HOME;VOICE") != null && vcard.getProperty("TEL;HOME;VOICE").indexOf(VcardEntry.MULTI_VALUE_SEPARATOR) != -1) {
                                extraNote.append("\u4f4f\u5b85\u7535\u8bdd").append(":").append(ct.number).append("\n");
                            }
                            else {
                                vcard.addProperty("TEL;HOME;VOICE", ct.number);
                            }
                            noCell = false;
                            continue;
                        }
                        // Cell numbers are first-wins: once TEL;CELL;VOICE is set, each further
                        // cell number becomes a note line.
                        case 2: {
                            if (vcard.getProperty("TEL;CELL;VOICE") != null) {
                                extraNote.append("\u79fb\u52a8\u7535\u8bdd").append(":").append(ct.number).append("\n");
                            }
                            else {
                                vcard.addProperty("TEL;CELL;VOICE", ct.number);
                            }
                            noCell = false;
                            continue;
                        }
                        // Work numbers follow the same rule as home numbers: the note is used only
                        // once the stored value holds the multi-value separator.
                        case 3: {
                            if (vcard.getProperty("TEL;WORK;VOICE") != null && vcard.getProperty("TEL;WORK;VOICE").indexOf(VcardEntry.MULTI_VALUE_SEPARATOR) != -1) {
                                extraNote.append("\u5355\u4f4d\u7535\u8bdd").append(":").append(ct.number).append("\n");
                            }
                            else {
                                vcard.addProperty("TEL;WORK;VOICE", ct.number);
                            }
                            noCell = false;
                            continue;
                        }
                        case 4: {
                            if (vcard.getProperty("TEL;WORK;FAX") != null) {
                                extraNote.append("\u5355\u4f4d\u4f20\u771f").append(":").append(ct.number).append("\n");
                            }
                            else {
                                vcard.addProperty("TEL;WORK;FAX", ct.number);
                            }
                            noCell = false;
                            continue;
                        }
                        case 5: {
                            if (vcard.getProperty("TEL;HOME;FAX") != null) {
                                extraNote.append("\u4f4f\u5b85\u4f20\u771f").append(":").append(ct.number).append("\n");
                            }
                            else {
                                vcard.addProperty("TEL;HOME;FAX", ct.number);
                            }
                            noCell = false;
                            continue;
                        }
                        case 6: {
                            if (vcard.getProperty("TEL;PAGER") != null) {
                                extraNote.append("\u5bfb\u547c\u673a").append(":").append(ct.number).append("\n");
                            }
                            else {
                                vcard.addProperty("TEL;PAGER", ct.number);
                            }
                            noCell = false;
                            continue;
                        }
                        case 7: {
                            extraTels.add(ct);
                            continue;
                        }
                        // This type and the other note-only types do not clear noCell. A contact
                        // whose only typed numbers are of these kinds can therefore still get a
                        // general number promoted to cell.
                        case 8: {
                            extraNote.append("\u56de\u62e8\u53f7\u7801").append(":").append(ct.number).append("\n");
                            continue;
                        }
                        case 9: {
                            if (vcard.getProperty("TEL;CAR;VOICE") != null) {
                                extraNote.append("\u8f66\u8f7d\u7535\u8bdd").append(":").append(ct.number).append("\n");
                            }
                            else {
                                vcard.addProperty("TEL;CAR;VOICE", ct.number);
                            }
                            noCell = false;
                            continue;
                        }
                        case 10: {
                            if (vcard.getProperty("X-MS-TEL;TYPE=COMPANY") != null) {
                                extraNote.append("\u516c\u53f8\u603b\u673a").append(":").append(ct.number).append("\n");
                            }
                            else {
                                vcard.addProperty("X-MS-TEL;TYPE=COMPANY", ct.number);
                            }
                            noCell = false;
                            continue;
                        }
                        case 11: {
                            extraNote.append("ISDN").append(":").append(ct.number).append("\n");
                            continue;
                        }
                        case 12: {
                            extraNote.append("\u603b\u673a").append(":").append(ct.number).append("\n");
                            continue;
                        }
                        case 13: {
                            extraNote.append("\u5176\u4ed6\u4f20\u771f").append(":").append(ct.number).append("\n");
                            continue;
                        }
                        case 14: {
                            if (vcard.getProperty("X-MS-TEL;TYPE=RADIO") != null) {
                                extraNote.append("\u65e0\u7ebf\u88c5\u7f6e").append(":").append(ct.number).append("\n");
                            }
                            else {
                                vcard.addProperty("X-MS-TEL;TYPE=RADIO", ct.number);
                            }
                            noCell = false;
                            continue;
                        }
                        case 15: {
                            extraNote.append("\u7535\u62a5").append(":").append(ct.number).append("\n");
                            continue;
                        }
                        case 16: {
                            extraNote.append("TTY TTD").append(":").append(ct.number).append("\n");
                            continue;
                        }
                        case 17: {
                            extraNote.append("\u5355\u4f4d\u624b\u673a").append(":").append(ct.number).append("\n");
                            continue;
                        }
                        case 18: {
                            extraNote.append("\u5355\u4f4d\u5bfb\u547c\u673a").append(":").append(ct.number).append("\n");
                            continue;
                        }
                        case 19: {
                            if (vcard.getProperty("X-MS-TEL;TYPE=ASSISTANT") != null) {
                                extraNote.append("\u52a9\u7406\u7535\u8bdd").append(":").append(ct.number).append("\n");
                            }
                            else {
                                vcard.addProperty("X-MS-TEL;TYPE=ASSISTANT", ct.number);
                            }
                            noCell = false;
                            continue;
                        }
                        case 20: {
                            extraNote.append("\u5f69\u4fe1").append(":").append(ct.number).append("\n");
                            continue;
                        }
                        // Unknown type codes are dropped without a note line and leave noCell
                        // unchanged.
                        default: {
                            continue;
                        }
                    }
                }
                // Promotes the first held-back number, of type 0 or 7 in input order, to
                // TEL;CELL;VOICE only when no number reached a branch that clears noCell. Example:
                // phones [type 0 111, type 7 222] give cell 111 and a note line for 222. A home
                // number anywhere in the list would send both to the note.
                if (noCell && extraTels.size() > 0) {
                    final ContactDetail tl = (ContactDetail) extraTels.get(0);
                    vcard.addProperty("TEL;CELL;VOICE", tl.number);
                    extraTels.remove(tl);
                }
                // Remaining held-back numbers go into the note. Type 7 uses a fixed label; type 0
                // uses its own label or, when that is null, the same fixed label.
                for (int j = 0; j < extraTels.size(); ++j) {
                    final ContactDetail tl = (ContactDetail) extraTels.get(j);
                    switch (tl.type) {
                        case 7: {
                            extraNote.append("\u5176\u4ed6\u7535\u8bdd").append(":").append(tl.number).append("\n");
                            break;
                        }
                        case 0: {
                            extraNote.append((tl.label == null) ? "\u5176\u4ed6\u7535\u8bdd" : tl.label).append(":").append(tl.number).append("\n");
                            break;
                        }
                    }
                }
                // Leaves the scratch list empty so the next contact starts with no held-back
                // numbers.
                extraTels.clear();
            }
            if (contact.emails != null) {
                final EmailEntry[] emails = contact.emails;
                // Becomes false once any home, work or other address (types 1 to 3) is handled.
                // Only while it stays true can a held-back address of type 0 or 4 be promoted to
                // EMAIL;OTHER;INTERNET.
                boolean noOthers = true;
                for (final EmailEntry e : emails) {
                    switch (e.type) {
                        case 0: {
                            extraEmails.add(e);
                            break;
                        }
                        case 1: {
                            if (vcard.getProperty("EMAIL;HOME;INTERNET") != null) {
                                extraNote.append("\u4f4f\u5b85\u90ae\u7bb1").append(":").append(e.address).append("\n");
                            }
                            else {
                                vcard.addProperty("EMAIL;HOME;INTERNET", e.address);
                            }
                            noOthers = false;
                            break;
                        }
                        case 2: {
                            if (vcard.getProperty("EMAIL;WORK;INTERNET") != null) {
                                extraNote.append("\u5355\u4f4d\u90ae\u7bb1").append(":").append(e.address).append("\n");
                            }
                            else {
                                vcard.addProperty("EMAIL;WORK;INTERNET", e.address);
                            }
                            noOthers = false;
                            break;
                        }
                        case 3: {
                            if (vcard.getProperty("EMAIL;OTHER;INTERNET") != null) {
                                extraNote.append("\u5176\u4ed6\u90ae\u7bb1").append(":").append(e.address).append("\n");
                            }
                            else {
                                vcard.addProperty("EMAIL;OTHER;INTERNET", e.address);
                            }
                            noOthers = false;
                            break;
                        }
                        case 4: {
                            extraEmails.add(e);
                            break;
                        }
                    }
                }
                // When no typed address was seen, the first held-back address becomes
                // EMAIL;OTHER;INTERNET. Example: emails [type 4 a, type 0 b] give OTHER a, and b
                // becomes a note line under its label or a fixed default.
                if (noOthers && extraEmails.size() > 0) {
                    final EmailEntry em = (EmailEntry) extraEmails.get(0);
                    vcard.addProperty("EMAIL;OTHER;INTERNET", em.address);
                    extraEmails.remove(em);
                }
                // Type 4 addresses get a fixed label. Type 0 addresses use their own label,
                // falling back to a fixed default when it is null.
                for (int j = 0; j < extraEmails.size(); ++j) {
                    final EmailEntry em = (EmailEntry) extraEmails.get(j);
                    switch (em.type) {
                        case 4: {
                            extraNote.append("\u624b\u673a\u90ae\u7bb1").append(":").append(em.address).append("\n");
                            break;
                        }
                        case 0: {
                            extraNote.append((em.label == null) ? "\u90ae\u7bb1" : em.label).append(":").append(em.address).append("\n");
                            break;
                        }
                    }
                }
                // Clearing here is what lets the website step reuse the same vector.
                extraEmails.clear();
            }
            // Each address is flattened to seven semicolon-separated slots:
            // pobox;neighborhood;street;city;region;postcode;country, with an empty slot for each
            // null part. Example: only city X gives ;;;X;;; .
            if (contact.addresses != null) {
                final AddressInfo[] addresses = contact.addresses;
                for (int length = addresses.length, k = 0; k < length; ++k) {
                    final AddressInfo address = addresses[k];
                    String adr = "";
                    if (address.pobox != null) {
                        adr += address.pobox;
                    }
                    adr += ";";
                    if (address.neighborhood != null) {
                        adr += address.neighborhood;
                    }
                    adr += ";";
                    if (address.street != null) {
                        adr += address.street;
                    }
                    adr += ";";
                    if (address.city != null) {
                        adr += address.city;
                    }
                    adr += ";";
                    if (address.region != null) {
                        adr += address.region;
                    }
                    adr += ";";
                    if (address.postcode != null) {
                        adr += address.postcode;
                    }
                    adr += ";";
                    if (address.country != null) {
                        adr += address.country;
                    }
                    // Home, work and other addresses are first-wins per property. Further ones of
                    // the same type, and every type 0 address, go into the note; other type codes
                    // are dropped.
                    switch (address.type) {
                        case 1: {
                            if (vcard.getProperty("ADR;HOME") != null) {
                                extraNote.append("\u4f4f\u5b85\u5730\u5740").append(":").append(adr).append("\n");
                                break;
                            }
                            vcard.addProperty("ADR;HOME", adr);
                            break;
                        }
                        case 2: {
                            if (vcard.getProperty("ADR;WORK") != null) {
                                extraNote.append("\u5355\u4f4d\u5730\u5740").append(":").append(adr).append("\n");
                                break;
                            }
                            vcard.addProperty("ADR;WORK", adr);
                            break;
                        }
                        case 3: {
                            if (vcard.getProperty("ADR;OTHER") != null) {
                                extraNote.append("\u5176\u4ed6\u5730\u5740").append(":").append(adr).append("\n");
                                break;
                            }
                            vcard.addProperty("ADR;OTHER", adr);
                            break;
                        }
                        case 0: {
                            extraNote.append((address.label == null) ? "\u5730\u5740" : address.label).append(":").append(adr).append("\n");
                            break;
                        }
                    }
                }
            }
            // Only organizations of type 1 can reach the TITLE and ORG properties. Types 2 and 0
            // go entirely into the note, and other codes are dropped.
            if (contact.organizations != null) {
                final OrganizationEntry[] organizations = contact.organizations;
                for (int length = organizations.length, k = 0; k < length; ++k) {
                    final OrganizationEntry organization = organizations[k];
                    // Builds company;department. The result is just ";" (length 1) when both parts
                    // are null or empty, which is why the checks below test length() > 1.
                    String org = "";
                    if (organization.company != null) {
                        org += organization.company;
                    }
                    org += ";";
                    if (organization.department != null) {
                        org += organization.department;
                    }
                    switch (organization.type) {
                        case 1: {
                            if (organization.title != null) {
                                if (vcard.getProperty("TITLE") != null) {
                                    extraNote.append("\u5355\u4f4d\u804c\u4f4d").append(":").append(organization.title).append("\n");
                                }
                                else {
                                    vcard.addProperty("TITLE", organization.title);
                                }
                            }
                            if (org.length() > 1) {
                                if (vcard.getProperty("ORG") != null) {
                                    extraNote.append("\u5355\u4f4d\u7ec4\u7ec7").append(":").append(org).append("\n");
                                    break;
                                }
                                vcard.addProperty("ORG", org);
                                break;
                            }
                            break;
                        }
                        case 2: {
                            if (organization.title != null) {
                                extraNote.append("\u5176\u4ed6\u804c\u4f4d").append(":").append(organization.title).append("\n");
                            }
                            if (org.length() > 1) {
                                extraNote.append("\u5176\u4ed6\u7ec4\u7ec7").append(":").append(org).append("\n");
                                break;
                            }
                            break;
                        }
                        case 0: {
                            if (organization.title != null) {
                                extraNote.append((organization.label == null) ? "\u804c\u4f4d" : organization.label).append(":").append(organization.title).append("\n");
                            }
                            if (org.length() > 1) {
                                extraNote.append((organization.label == null) ? "\u7ec4\u7ec7" : organization.label).append(":").append(org).append("\n");
                                break;
                            }
                            break;
                        }
                    }
                }
            }
            // All IM entries go into one X-MS-IMADDRESS value as protocol=data pairs joined by &,
            // for example qq=123&msn=a. A custom protocol (code -1) uses its own name as the key.
            if (contact.ims != null) {
                String imStr = "";
                for (int m = 0; m < contact.ims.length; ++m) {
                    // The separator is added before every entry after the first, even for a
                    // protocol code that is not in the switch. Such a code leaves an empty pair
                    // between two separators.
                    if (m != 0) {
                        imStr += "&";
                    }
                    final ImEntry im = contact.ims[m];
                    switch (im.protocol) {
                        case 0: {
                            imStr = imStr + "aim=" + im.data;
                            break;
                        }
                        case 7: {
                            imStr = imStr + "jabber=" + im.data;
                            break;
                        }
                        case 8: {
                            imStr = imStr + "netmeeting=" + im.data;
                            break;
                        }
                        case 2: {
                            imStr = imStr + "yahoo=" + im.data;
                            break;
                        }
                        case 1: {
                            imStr = imStr + "msn=" + im.data;
                            break;
                        }
                        case 6: {
                            imStr = imStr + "icq=" + im.data;
                            break;
                        }
                        case 4: {
                            imStr = imStr + "qq=" + im.data;
                            break;
                        }
                        case 5: {
                            imStr = imStr + "googletalk=" + im.data;
                            break;
                        }
                        case 3: {
                            imStr = imStr + "skype=" + im.data;
                            break;
                        }
                        case -1: {
                            imStr = imStr + im.customProtocol + "=" + im.data;
                            break;
                        }
                    }
                }
                // Written whenever ims is non-null, even as an empty array, in which case the
                // value is empty.
                vcard.addProperty("X-MS-IMADDRESS", imStr);
            }
            // Only the first nickname is stored in NICKNAME; each later one becomes a note line
            // labelled NICKNAME.
            if (contact.nicknames != null) {
                final NicknameEntry[] nicknames = contact.nicknames;
                for (int length = nicknames.length, k = 0; k < length; ++k) {
                    final NicknameEntry nickname = nicknames[k];
                    if (vcard.getProperty("NICKNAME") != null) {
                        extraNote.append("NICKNAME").append(":").append(nickname.name).append("\n");
                    }
                    else {
                        vcard.addProperty("NICKNAME", nickname.name);
                    }
                }
            }
            // Each event date is normalised to a day followed by a fixed midnight suffix. Only
            // birthdays (type 3) and anniversaries (type 1) are written; other types are computed
            // and then dropped.
            if (contact.events != null) {
                final ContactEvent[] events = contact.events;
                for (int length = events.length, k = 0; k < length; ++k) {
                    final ContactEvent ce = events[k];
                    // Stays null if the start date cannot be read, for example when startDate is
                    // null or is shorter than ten characters. The null is then still passed on to
                    // the property or the note.
                    String value = null;
                    try {
                        // Dates like "yyyy-MM-dd..." are cut to the day; anything else is read as epoch milliseconds.
                        if (ce.startDate.startsWith("-") || ce.startDate.indexOf('-') == -1) {
                            // Read as epoch milliseconds, where a leading minus means a negative
                            // count. A non-numeric value throws NumberFormatException into the
                            // catch below.
                            final Date date = new Date(Long.parseLong(ce.startDate));
                            // Only year, month and day come from the date, formatted in the
                            // default time zone; the time part is the literal text T00:00:00.000Z.
                            final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00.000'Z'");
                            value = format.format(date);
                        }
                        else {
                            // Keeps the first ten characters, the yyyy-MM-dd part of an ISO-style
                            // date, and appends the same fixed midnight suffix.
                            value = ce.startDate.substring(0, 10);
                            value += "T00:00:00.000Z";
                        }
                    }
                    catch (Exception ex) {
                        // Any failure is printed and logged, but the rest of the contact is still
                        // encoded.
                        ex.printStackTrace();
                        Logger.warn("VCardManager", "event process err = " + ex.getMessage());
                    }
                    // BDAY is added for every birthday with no duplicate check. Anniversaries are
                    // first-wins, and the others go into the note.
                    switch (ce.type) {
                        case 3: {
                            vcard.addProperty("BDAY", value);
                            break;
                        }
                        case 1: {
                            if (vcard.getProperty("X-ANNIVERSARY") != null) {
                                extraNote.append("\u7eaa\u5ff5\u65e5").append(":").append(value).append("\n");
                            }
                            else {
                                vcard.addProperty("X-ANNIVERSARY", value);
                            }
                            break;
                        }
                    }
                }
            }
            // Websites reuse extraEmails as their held-back list, here holding WebsiteEntry
            // objects of types 0 and 7.
            if (contact.websites != null) {
                final WebsiteEntry[] websites = contact.websites;
                boolean noOthers = true;
                for (final WebsiteEntry wi : websites) {
                    switch (wi.type) {
                        case 0: {
                            extraEmails.add(wi);
                            break;
                        }
                        case 1: {
                            // Every type 1 site is added to URL without a duplicate check, and any
                            // such site stops the promotion below.
                            vcard.addProperty("URL", wi.url);
                            noOthers = false;
                            break;
                        }
                        case 2: {
                            extraNote.append("\u535a\u5ba2\u7f51\u5740").append(":").append(wi.url).append("\n");
                            break;
                        }
                        case 3: {
                            extraNote.append("\u7b80\u4ecb\u7f51\u5740").append(":").append(wi.url).append("\n");
                            break;
                        }
                        case 4: {
                            extraNote.append("\u4f4f\u5b85\u7f51\u5740").append(":").append(wi.url).append("\n");
                            break;
                        }
                        case 5: {
                            extraNote.append("\u5355\u4f4d\u7f51\u5740").append(":").append(wi.url).append("\n");
                            break;
                        }
                        case 6: {
                            extraNote.append("FTP\u7f51\u5740").append(":").append(wi.url).append("\n");
                            break;
                        }
                        case 7: {
                            extraEmails.add(wi);
                            break;
                        }
                    }
                }
                // With no type 1 site, the first held-back site of type 0 or 7 becomes URL.
                if (noOthers && extraEmails.size() > 0) {
                    final WebsiteEntry em2 = (WebsiteEntry) extraEmails.get(0);
                    vcard.addProperty("URL", em2.url);
                    extraEmails.remove(em2);
                }
                // Remaining held-back sites become note lines. Type 0 uses its label or a fixed
                // default, and type 7 uses a fixed label.
                for (int j = 0; j < extraEmails.size(); ++j) {
                    final WebsiteEntry em2 = (WebsiteEntry) extraEmails.get(j);
                    switch (em2.type) {
                        case 0: {
                            extraNote.append((em2.label == null) ? "\u7f51\u5740" : em2.label).append(":").append(em2.url).append("\n");
                            break;
                        }
                        case 7: {
                            extraNote.append("\u5176\u4ed6\u7f51\u5740").append(":").append(em2.url).append("\n");
                            break;
                        }
                    }
                }
                extraEmails.clear();
            }
            // Every note line ends in a newline, so the last newline sits at the very end and only
            // that one is removed. No NOTE property is written when nothing was collected.
            if (extraNote.length() > 0) {
                // drop the trailing line break
                extraNote.delete(extraNote.lastIndexOf("\n"), extraNote.length());
                vcard.addProperty("NOTE", extraNote.toString());
            }
            container.add(vcard);
        }
        // All entries, in input order, are serialised together through one VcardCollection built
        // with a null first argument.
        return new VcardCollection(null, container).toVcardString();
    }
    
    /**
     * Returns a Vector of Contact in card order, or null when the input is null, holds no cards or
     * any step throws. One bad card, such as one with a non-numeric X-CLIENT-ID, discards the
     * whole result.
     */
    public static final Vector parseVCard(final String vcardStr) {
        try {
            if (vcardStr == null) {
                return null;
            }
            // VcardParser builds the collection, and its cards are copied into a list so they can
            // be read by index.
            final VcardCollection vc = VcardParser.parse(vcardStr);
            final List container = new ArrayList();
            container.addAll(vc.getCards());
            // One scratch vector is reused for each detail group of each card. It is cleared
            // before every group and copied into a typed array only when the group has entries, so
            // an empty group leaves that Contact field as created.
            final Vector tempContainer = new Vector();
            if (container.size() <= 0) {
                return null;
            }
            // Sized to the card count; each card adds exactly one Contact.
            final Vector cons = new Vector(container.size());
            for (int i = 0; i < container.size(); ++i) {
                final Contact contact = new Contact();
                final VcardEntry vcard = (VcardEntry) container.get(i);
                if (vcard.getProperty("X-OP") != null) {
                    contact.action = vcard.getProperty("X-OP");
                }
                if (vcard.getProperty("UID") != null) {
                    contact.serverId = vcard.getProperty("UID");
                }
                // A parse failure here goes to the outer catch and makes the whole call return
                // null.
                if (vcard.getProperty("X-CLIENT-ID") != null) {
                    contact.id = Long.parseLong(vcard.getProperty("X-CLIENT-ID"));
                }
                if (vcard.getProperty("X-CLIENT-VERSION") != null) {
                    contact.version = Integer.parseInt(vcard.getProperty("X-CLIENT-VERSION"));
                }
                if (vcard.getProperty("FN") != null) {
                    final String fns = vcard.getProperty("FN");
                    // String.split drops trailing empty strings, so Doe;Jane;;; gives two parts
                    // and leaves middleName, prefix and suffix unset. An empty leading part still
                    // sets familyName to an empty string.
                    final String[] fn = fns.split(";");
                    int k = 0;
                    // displayName is the family name followed directly by the given name with no
                    // space, so Doe and Jane give DoeJane. It is set only when FN is present.
                    contact.displayName = "";
                    if (fn.length > k) {
                        contact.familyName = fn[k];
                        StringBuilder sb = new StringBuilder(String.valueOf(contact.displayName));
                        sb.append(contact.familyName);
                        contact.displayName = sb.toString();
                        ++k;
                    }
                    if (fn.length > k) {
                        contact.givenName = fn[k];
                        StringBuilder sb = new StringBuilder(String.valueOf(contact.displayName));
                        sb.append(contact.givenName);
                        contact.displayName = sb.toString();
                        ++k;
                    }
                    if (fn.length > k) {
                        contact.middleName = fn[k];
                        ++k;
                    }
                    if (fn.length > k) {
                        contact.prefix = fn[k];
                        ++k;
                    }
                    if (fn.length > k) {
                        contact.suffix = fn[k];
                        ++k;
                    }
                }
                tempContainer.clear();
                // Phones are read in a fixed key order: cell, work, home, car, pager, radio, work
                // fax, home fax, assistant, company. The resulting array follows this order, not
                // the order of the card. Each key maps back to the type code toVCard used for it.
                if (vcard.getProperty("TEL;CELL;VOICE") != null) {
                    final ContactDetail ct = new ContactDetail();
                    ct.number = vcard.getProperty("TEL;CELL;VOICE");
                    ct.type = 2;
                    tempContainer.add(ct);
                }
                // Work and home numbers may hold several values joined by the multi-value
                // separator, and each becomes its own entry with the same type. split treats the
                // separator as a regular expression.
                if (vcard.getProperty("TEL;WORK;VOICE") != null) {
                    final String wtel = vcard.getProperty("TEL;WORK;VOICE");
                    if (wtel.indexOf(VcardEntry.MULTI_VALUE_SEPARATOR) != -1) {
                        final String[] ts = wtel.split(VcardEntry.MULTI_VALUE_SEPARATOR);
                        for (int j = 0; j < ts.length; ++j) {
                            final ContactDetail ct = new ContactDetail();
                            ct.number = ts[j];
                            ct.type = 3;
                            tempContainer.add(ct);
                        }
                    }
                    else {
                        final ContactDetail ct = new ContactDetail();
                        ct.number = wtel;
                        ct.type = 3;
                        tempContainer.add(ct);
                    }
                }
                if (vcard.getProperty("TEL;HOME;VOICE") != null) {
                    final String tel = vcard.getProperty("TEL;HOME;VOICE");
                    if (tel.indexOf(VcardEntry.MULTI_VALUE_SEPARATOR) != -1) {
                        final String[] ts = tel.split(VcardEntry.MULTI_VALUE_SEPARATOR);
                        for (int j = 0; j < ts.length; ++j) {
                            final ContactDetail ct = new ContactDetail();
                            ct.number = ts[j];
                            ct.type = 1;
                            tempContainer.add(ct);
                        }
                    }
                    else {
                        final ContactDetail ct = new ContactDetail();
                        ct.number = tel;
                        ct.type = 1;
                        tempContainer.add(ct);
                    }
                }
                if (vcard.getProperty("TEL;CAR;VOICE") != null) {
                    final ContactDetail ct = new ContactDetail();
                    ct.number = vcard.getProperty("TEL;CAR;VOICE");
                    ct.type = 9;
                    tempContainer.add(ct);
                }
                if (vcard.getProperty("TEL;PAGER") != null) {
                    final ContactDetail ct = new ContactDetail();
                    ct.number = vcard.getProperty("TEL;PAGER");
                    ct.type = 6;
                    tempContainer.add(ct);
                }
                if (vcard.getProperty("X-MS-TEL;TYPE=RADIO") != null) {
                    final ContactDetail ct = new ContactDetail();
                    ct.number = vcard.getProperty("X-MS-TEL;TYPE=RADIO");
                    ct.type = 14;
                    tempContainer.add(ct);
                }
                if (vcard.getProperty("TEL;WORK;FAX") != null) {
                    final ContactDetail ct = new ContactDetail();
                    ct.number = vcard.getProperty("TEL;WORK;FAX");
                    ct.type = 4;
                    tempContainer.add(ct);
                }
                if (vcard.getProperty("TEL;HOME;FAX") != null) {
                    final ContactDetail ct = new ContactDetail();
                    ct.number = vcard.getProperty("TEL;HOME;FAX");
                    ct.type = 5;
                    tempContainer.add(ct);
                }
                if (vcard.getProperty("X-MS-TEL;TYPE=ASSISTANT") != null) {
                    final ContactDetail ct = new ContactDetail();
                    ct.number = vcard.getProperty("X-MS-TEL;TYPE=ASSISTANT");
                    ct.type = 19;
                    tempContainer.add(ct);
                }
                if (vcard.getProperty("X-MS-TEL;TYPE=COMPANY") != null) {
                    final ContactDetail ct = new ContactDetail();
                    ct.number = vcard.getProperty("X-MS-TEL;TYPE=COMPANY");
                    ct.type = 10;
                    tempContainer.add(ct);
                }
                if (tempContainer.size() > 0) {
                    contact.phones = new ContactDetail[tempContainer.size()];
                    tempContainer.copyInto(contact.phones);
                }
                tempContainer.clear();
                // Only three email keys are read. Addresses that toVCard put into NOTE are not
                // restored as EmailEntry objects.
                if (vcard.getProperty("EMAIL;WORK;INTERNET") != null) {
                    final EmailEntry em = new EmailEntry();
                    em.address = vcard.getProperty("EMAIL;WORK;INTERNET");
                    em.type = 2;
                    tempContainer.add(em);
                }
                if (vcard.getProperty("EMAIL;HOME;INTERNET") != null) {
                    final EmailEntry em = new EmailEntry();
                    em.address = vcard.getProperty("EMAIL;HOME;INTERNET");
                    em.type = 1;
                    tempContainer.add(em);
                }
                if (vcard.getProperty("EMAIL;OTHER;INTERNET") != null) {
                    final EmailEntry em = new EmailEntry();
                    em.address = vcard.getProperty("EMAIL;OTHER;INTERNET");
                    em.type = 3;
                    tempContainer.add(em);
                }
                if (tempContainer.size() > 0) {
                    contact.emails = new EmailEntry[tempContainer.size()];
                    tempContainer.copyInto(contact.emails);
                }
                tempContainer.clear();
                // Each address key is split on semicolons into the seven slots written by toVCard,
                // and trailing empty slots vanish in split, leaving those fields unset. Example:
                // ;;;X;;; sets pobox, neighborhood and street to empty strings and city to X.
                if (vcard.getProperty("ADR;WORK") != null) {
                    final String wadr = vcard.getProperty("ADR;WORK");
                    final String[] adr = wadr.split(";");
                    int k = 0;
                    final AddressInfo info = new AddressInfo();
                    if (adr.length > k) {
                        info.pobox = adr[k];
                        ++k;
                    }
                    if (adr.length > k) {
                        info.neighborhood = adr[k];
                        ++k;
                    }
                    if (adr.length > k) {
                        info.street = adr[k];
                        ++k;
                    }
                    if (adr.length > k) {
                        info.city = adr[k];
                        ++k;
                    }
                    if (adr.length > k) {
                        info.region = adr[k];
                        ++k;
                    }
                    if (adr.length > k) {
                        info.postcode = adr[k];
                        ++k;
                    }
                    if (adr.length > k) {
                        info.country = adr[k];
                        ++k;
                    }
                    info.type = 2;
                    tempContainer.add(info);
                }
                if (vcard.getProperty("ADR;HOME") != null) {
                    final String hadr = vcard.getProperty("ADR;HOME");
                    final String[] adr = hadr.split(";");
                    int k = 0;
                    final AddressInfo info = new AddressInfo();
                    if (adr.length > k) {
                        info.pobox = adr[k];
                        ++k;
                    }
                    if (adr.length > k) {
                        info.neighborhood = adr[k];
                        ++k;
                    }
                    if (adr.length > k) {
                        info.street = adr[k];
                        ++k;
                    }
                    if (adr.length > k) {
                        info.city = adr[k];
                        ++k;
                    }
                    if (adr.length > k) {
                        info.region = adr[k];
                        ++k;
                    }
                    if (adr.length > k) {
                        info.postcode = adr[k];
                        ++k;
                    }
                    if (adr.length > k) {
                        info.country = adr[k];
                        ++k;
                    }
                    info.type = 1;
                    tempContainer.add(info);
                }
                if (vcard.getProperty("ADR;OTHER") != null) {
                    final String oadr = vcard.getProperty("ADR;OTHER");
                    final String[] adr = oadr.split(";");
                    int k = 0;
                    final AddressInfo info = new AddressInfo();
                    if (adr.length > k) {
                        info.pobox = adr[k];
                        ++k;
                    }
                    if (adr.length > k) {
                        info.neighborhood = adr[k];
                        ++k;
                    }
                    if (adr.length > k) {
                        info.street = adr[k];
                        ++k;
                    }
                    if (adr.length > k) {
                        info.city = adr[k];
                        ++k;
                    }
                    if (adr.length > k) {
                        info.region = adr[k];
                        ++k;
                    }
                    if (adr.length > k) {
                        info.postcode = adr[k];
                        ++k;
                    }
                    if (adr.length > k) {
                        info.country = adr[k];
                        ++k;
                    }
                    info.type = 3;
                    tempContainer.add(info);
                }
                if (tempContainer.size() > 0) {
                    contact.addresses = new AddressInfo[tempContainer.size()];
                    tempContainer.copyInto(contact.addresses);
                }
                tempContainer.clear();
                // At most one organization is built, from TITLE and ORG, and it is always given
                // type 1.
                final OrganizationEntry or = new OrganizationEntry();
                or.title = vcard.getProperty("TITLE");
                if (vcard.getProperty("ORG") != null) {
                    final String org = vcard.getProperty("ORG");
                    final String[] orgs = org.split(";");
                    int k = 0;
                    if (orgs.length > k) {
                        or.company = orgs[k];
                        ++k;
                    }
                    if (orgs.length > k) {
                        or.department = orgs[k];
                        ++k;
                    }
                }
                or.type = 1;
                // Kept only if at least one of the checked fields holds a value.
                if (or.title != null || or.company != null || or.department != null || or.officeLocation != null) {
                    tempContainer.add(or);
                }
                if (tempContainer.size() > 0) {
                    contact.organizations = new OrganizationEntry[tempContainer.size()];
                    tempContainer.copyInto(contact.organizations);
                }
                tempContainer.clear();
                // Each &-separated pair is matched by its leading text in the order listed. A
                // custom name that starts with one of these words is therefore read as that
                // protocol.
                if (vcard.getProperty("X-MS-IMADDRESS") != null) {
                    final String imstr = vcard.getProperty("X-MS-IMADDRESS");
                    final String[] ms = imstr.split("&");
                    for (int l = 0; l < ms.length; ++l) {
                        final ImEntry im = new ImEntry();
                        final String mstr = ms[l];
                        if (mstr.startsWith("qq")) {
                            im.protocol = 4;
                        }
                        else if (mstr.startsWith("msn")) {
                            im.protocol = 1;
                        }
                        else if (mstr.startsWith("icq")) {
                            im.protocol = 6;
                        }
                        else if (mstr.startsWith("skype")) {
                            im.protocol = 3;
                        }
                        else if (mstr.startsWith("jabber")) {
                            im.protocol = 7;
                        }
                        else if (mstr.startsWith("googletalk")) {
                            im.protocol = 5;
                        }
                        else if (mstr.startsWith("yahoo")) {
                            im.protocol = 2;
                        }
                        else if (mstr.startsWith("aim")) {
                            im.protocol = 0;
                        }
                        else if (mstr.startsWith("netmeeting")) {
                            im.protocol = 8;
                        }
                        else if (mstr.indexOf('=') == -1) {
                            // A custom entry without '=', such as the empty
                            // one an unlisted protocol leaves between separators, is skipped.
                            continue;
                        }
                        else {
                            im.protocol = -1;
                            im.customProtocol = mstr.substring(0, mstr.indexOf('='));
                        }
                        // The data is everything after the first '='. If a known prefix matched
                        // but the pair has no '=', indexOf gives -1 and the whole pair becomes the
                        // data.
                        im.data = mstr.substring(mstr.indexOf('=') + 1);
                        tempContainer.add(im);
                    }
                }
                if (tempContainer.size() > 0) {
                    contact.ims = new ImEntry[tempContainer.size()];
                    tempContainer.copyInto(contact.ims);
                }
                tempContainer.clear();
                // NICKNAME becomes a single entry of type 1.
                if (vcard.getProperty("NICKNAME") != null) {
                    final NicknameEntry ne = new NicknameEntry();
                    ne.name = vcard.getProperty("NICKNAME");
                    ne.type = 1;
                    tempContainer.add(ne);
                }
                if (tempContainer.size() > 0) {
                    contact.nicknames = new NicknameEntry[tempContainer.size()];
                    tempContainer.copyInto(contact.nicknames);
                }
                tempContainer.clear();
                // BDAY and X-ANNIVERSARY keep the stored text as is, so startDate holds the
                // yyyy-MM-ddT00:00:00.000Z form. toVCard sends that form through its substring
                // branch when the contact is encoded again.
                if (vcard.getProperty("BDAY") != null) {
                    final ContactEvent ce = new ContactEvent();
                    ce.startDate = vcard.getProperty("BDAY");
                    ce.type = 3;
                    tempContainer.add(ce);
                }
                // Anniversaries may hold several values joined by the multi-value separator, and
                // each becomes its own event of type 1.
                if (vcard.getProperty("X-ANNIVERSARY") != null) {
                    final String xstr = vcard.getProperty("X-ANNIVERSARY");
                    if (xstr.indexOf(VcardEntry.MULTI_VALUE_SEPARATOR) != -1) {
                        final String[] xs = xstr.split(VcardEntry.MULTI_VALUE_SEPARATOR);
                        for (int m = 0; m < xs.length; ++m) {
                            final ContactEvent xe = new ContactEvent();
                            xe.startDate = xs[m];
                            xe.type = 1;
                            tempContainer.add(xe);
                        }
                    }
                    else {
                        final ContactEvent xe = new ContactEvent();
                        xe.startDate = xstr;
                        xe.type = 1;
                        tempContainer.add(xe);
                    }
                }
                if (tempContainer.size() > 0) {
                    contact.events = new ContactEvent[tempContainer.size()];
                    tempContainer.copyInto(contact.events);
                }
                tempContainer.clear();
                // URL maps to type 1, URL;WORK to type 5 and URL;HOME to type 4. toVCard itself
                // writes only URL.
                if (vcard.getProperty("URL") != null) {
                    final WebsiteEntry we = new WebsiteEntry();
                    we.url = vcard.getProperty("URL");
                    we.type = 1;
                    tempContainer.add(we);
                }
                if (vcard.getProperty("URL;WORK") != null) {
                    final WebsiteEntry we = new WebsiteEntry();
                    we.url = vcard.getProperty("URL;WORK");
                    we.type = 5;
                    tempContainer.add(we);
                }
                if (vcard.getProperty("URL;HOME") != null) {
                    final WebsiteEntry we = new WebsiteEntry();
                    we.url = vcard.getProperty("URL;HOME");
                    we.type = 4;
                    tempContainer.add(we);
                }
                if (tempContainer.size() > 0) {
                    contact.websites = new WebsiteEntry[tempContainer.size()];
                    tempContainer.copyInto(contact.websites);
                }
                tempContainer.clear();
                if (vcard.getProperty("NOTE") != null) {
                    // The note comes back as one string, with %3A turned into a colon and %0A into
                    // a line break. Lines that toVCard built from overflow values are not split
                    // back into details.
                    tempContainer.add(vcard.getProperty("NOTE").replace("%3A", ":").replace("%0A", "\n"));
                }
                if (tempContainer.size() > 0) {
                    contact.notes = new String[tempContainer.size()];
                    tempContainer.copyInto(contact.notes);
                }
                cons.add(contact);
            }
            return cons;
        }
        catch (Exception e) {
            // Prints the trace and returns null, the same result as an input with no cards.
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Returns null when the file cannot be read or parseVCard returns null; errors are logged, not
     * thrown.
     */
    public static final Vector importVCardFile(final String path) {
        Vector contacts = null;
        try {
            final FileResource fs = new FileResource(path, (byte)0);
            final InputStream is = fs.openStream();
            // Sizes the buffer from available() and fills it with a single read call.
            final byte[] byteBuf = new byte[is.available()];
            is.read(byteBuf);
            is.close();
            // Decodes the bytes with the platform default charset.
            final String content = new String(byteBuf);
            Logger.info("vcfImp_v2", "vcfImp begin");
            // All parsing and mapping into Contact objects is left to parseVCard.
            contacts = parseVCard(content);
        }
        catch (Exception e) {
            e.printStackTrace();
            Logger.error("vcfImp_v2", e.getMessage());
        }
        return contacts;
    }
}
