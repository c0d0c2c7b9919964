package com.service.reports;

import android.content.Context;

import app.form.PdfFormFiller;

/**
 * The S-21 and S-4 form layouts as the import reads them: ReportExporter's mappers under a
 * getter-style API. The field tables themselves stay in ReportExporter.
 */
public class PdfLayouts {

    public static class S21Layout extends ReportExporter.S21Layout {
        /** The part (page) being read; the part-dependent keys are built for this part. */
        public int partNumber;

        public S21Layout(Context context, PdfFormFiller pdf) {
            super(context, pdf);
            partNumber = page;
        }

        public boolean isUnrecognized() { return isNotRecognized(); }
        public boolean isNormal2019() { return is2019Format(); }
        public String getSexTextKey() { return femaleField(); }
        public String getMaleKey() { return maleField(); }
        public String getFullNameKey() { return nameField(); }
        public String getBirthKey() { return birthField(); }
        public String getBaptismKey() { return baptismField(); }
        public String getAnointedKey() { return anointedField(); }
        public String getStreetKey() { return addressField(); }
        public String getPhoneHomeKey() { return homePhoneField(); }
        public String getPhoneMobileKey() { return mobilePhoneField(); }
        public String getPositionKey() { return hopeField(); }
        public int getAnointedIndex() { return anointedIndex(); }
        public String getElderKey() { return elderField(); }
        public String getServantKey() { return servantField(); }
        public String getPioneerKey() { return pioneerField(); }

        public String getPartLabel() {
            page = partNumber;
            return serviceYearField();
        }

        /** row is the calendar month (0 = January); col 0-5 as in cellField. */
        public String getCellText(int row, int col) {
            page = partNumber;
            return cellField(row, col);
        }

        public boolean needsNextPage() {
            page = partNumber;
            return canAddPage();
        }
    }

    /** The S-4 fields in the alphabetical order of their names in ReportExporter.S4Labels. */
    public static class S4Labels extends ReportExporter.S4Labels {

        public S4Labels(Context context, PdfFormFiller pdf) {
            super(context, pdf);
        }

        public boolean isUnrecognized() { return isNotRecognized(); }
        public String getFirstLabel() { return bibleStudiesField(); }
        public String getSecondLabel() { return remarksField(); }
        public String getThirdLabel() { return hoursField(); }
        public String getFourthLabel() { return monthField(); }
        public String getFifthLabel() { return nameField(); }
        public String getSixthLabel() { return placementsField(); }
        public String getSeventhLabel() { return returnVisitsField(); }
        public String getEighthLabel() { return videoField(); }
    }
}
