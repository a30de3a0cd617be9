/*
 * Builds a fixed list of allowed host names once, at class load, from a single comma-separated
 * literal. Each piece is trimmed and lower-cased with the root locale, and a second pass filters
 * out blank pieces.
 */
package app.domains;

import app.checks.Checks;
import collections.CollectionUtils;
import app.text.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public abstract class DomainWhitelist {
   /**
    * Holds only non-empty lower-case hosts; it is assigned once, by the static block.
    */
   public static final ArrayList allowedDomains;

   // Comma-separated host list, trimmed and lower-cased, with empty entries dropped.
   static {
      Iterable parts = StringUtils.split("site1.example,site2.example,site3.example,site4.example,site5.example,site6.example,site7.example,site8.example,mirror.example", new char[]{','});
      ArrayList normalized = new ArrayList(CollectionUtils.sizeOrDefault(parts));
      Iterator partIterator = parts.iterator();

      while(partIterator.hasNext()) {
         String part = (String)partIterator.next();
         // Locale.ROOT keeps lower-casing independent of the device language, so " Site1.Example "
         // becomes "site1.example".
         String domain = StringUtils.trim(part).toString().toLowerCase(Locale.ROOT);
         Checks.checkExpressionValueIsNotNull(domain, "toLowerCase(...)");
         normalized.add(domain);
      }

      ArrayList nonEmpty = new ArrayList();
      Iterator domainIterator = normalized.iterator();

      while(domainIterator.hasNext()) {
         Object item = domainIterator.next();
         String candidate = (String)item;
         if(candidate.length() > 0) {
            nonEmpty.add(item);
         }
      }

      allowedDomains = nonEmpty;
   }
}
