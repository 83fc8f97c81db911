/*
 * For each dataset name listed in a text file, this prepares that dataset's file under a base
 * directory. A first line containing "@" sends the directory to Converter.convertKEELToLibsvm. A
 * ".t" file beside the main file is appended to it. The merged file is then scaled by svm-scale
 * into a "-scale" file, copied back over the main file, and passed to DataSplitter. Merging
 * happens before scaling, so training and test lines are scaled together in one run.
 */
package de.zalbefen.myfm.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class KeelConvertToSplittedSVM {

    public static void main(String[] args) {

        String[] allDatasets = null;
        String baseDir = "/home/user/Documents/Datasets/Classification";
        try {
            allDatasets = IO
                .readStringVector("/home/user/Documents/Datasets/doAgain");
        }
        catch (FileNotFoundException e1) {

            e1.printStackTrace();
        }
        for (int data = 0; data < allDatasets.length; data++) {
            String dataDir = baseDir + File.separator + allDatasets[data];
            // Each dataset lives in a directory named after it, holding a file of the same name;
            // for "iris" this gives baseDir/iris/iris.
            String fullDataPath = dataDir + File.separator + allDatasets[data];
            String firstLine = null;
            try {
                firstLine = IO.readFirstLine(fullDataPath);
            }
            catch (FileNotFoundException e1) {

                e1.printStackTrace();
                // the remaining datasets are still converted
                continue;
            }

            if (firstLine.contains("@")) {
                System.out.println("Dataset " + allDatasets[data]
                    + " is KEEL formated, will be converted...");
                Converter.convertKEELToLibsvm(dataDir);
            }
            /*
             * Will now merge train- and test-data
             */
            File dataFull = new File(fullDataPath);

            // The test part sits next to the main file with ".t" added, e.g. baseDir/iris/iris.t.
            File dataTest = new File(fullDataPath + ".t");

            if (dataTest.exists()) {
                System.out
                    .println("Additional Test data existing... will merge the data!");
                String[] testData = null;
                try {
                    testData = IO.readStringVector(dataTest);
                }
                catch (FileNotFoundException e) {

                    e.printStackTrace();
                }

                try {
                    // The file is opened for appending, so the test lines end up after the
                    // existing training lines.
                    IO.appendStringVector(testData, dataFull);
                }
                catch (IOException e) {

                    e.printStackTrace();
                }
            }

            System.out.println("Will scale " + allDatasets[data]);
            String svmScale = "/home/user/software/libsvm/libsvm-3.17/svm-scale";
            // arguments are passed directly, the output is redirected to the scaled file
            ProcessBuilder svmScaleBuilder = new ProcessBuilder(svmScale,
                "-l", "-1", "-u", "1", fullDataPath);
            svmScaleBuilder.redirectOutput(new File(fullDataPath + "-scale"));
            // Stays -1 when starting or waiting throws, so the status check below treats that case
            // as a failed scaling.
            int scaleStatus = -1;
            try {
                Process svmScaleProcess = svmScaleBuilder.start();
                // Blocks until svm-scale exits; only exit status 0 counts as a complete "-scale"
                // file.
                scaleStatus = svmScaleProcess.waitFor();
            }
            catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }

            File scaledData = new File(fullDataPath + "-scale");
            // Without a complete scaled file the data is kept as it is and not split.
            if (scaleStatus != 0) {
                System.err.println("svm-scale failed on " + fullDataPath + ", the data is left unscaled");
                scaledData.delete();
                continue;
            }

            // Deleting first means a failed copy leaves no main file, only the scaled "-scale"
            // file.
            dataFull.delete();
            try {
                IO.copyFile(scaledData, dataFull);
            }
            catch (IOException e) {

                e.printStackTrace();
                // the scaled data stays in the "-scale" file
                continue;
            }
            scaledData.delete();
            System.out.println("will now split the data: "
                + allDatasets[data]);
            DataSplitter dataSplitter = new DataSplitter();
            // The splitter gets the base directory and the dataset name, not the dataset's own
            // directory.
            dataSplitter.setDataDirectory(baseDir);
            dataSplitter.setDataset(allDatasets[data]);
            dataSplitter.run();

        }

    }

}
