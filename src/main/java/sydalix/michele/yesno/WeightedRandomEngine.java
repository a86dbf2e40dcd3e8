package sydalix.michele.yesno;

import android.util.Log;

import java.util.Random;

public class WeightedRandomEngine {

    /*
     * Results
     */

    /**
     * Yes result
     */
    public final int UP_RESULT = 1;

    /**
     * No Result
     */
    public final int DOWN_RESULT = 0;

    /**
     * No result yet
     */
    public final int NONE_RESULT = -1;

    /*
     * Constants
     */

    /**
     * Lower bound of the drawn values
     */
    private final int lowerBound = 1;

    /**
     * Default minimum value that the threshold can reach
     */
    private final int minWeight = 20;

    /**
     * Default maximum value that the threshold can reach
     */
    private final int maxWeight = 80;

    /**
     * Upper bound of the drawn values
     */
    private final int maxValue = 100;

    /**
     * Threshold adjustment step
     */
    private final int step = 2;

    /*
     * Properties
     */

    /**
     * Probability Threshold: If value extracted is less or equal than this value
     * the DownResult is the result.
     */
    private int threshold = (maxWeight + minWeight) / 2;

    /**
     * The engine
     */
    private Random random = new Random();

    private int lastResult = NONE_RESULT;

    private int streak = NONE_RESULT;

    /**
     * Whether the bias weighting is applied to the threshold
     */
    private boolean weighted = false;

    private int highBias = 3;
    private int lowBias = 3;

    // Disable Weighting
    public void disableWeighting()
    {
        weighted = false;
    }

    // Enable Weight
    public void enableWeighting(int newBias)
    {
        weighted = true;
        highBias = newBias;
        lowBias = 6 - highBias;
    }

    public void raiseBias()
    {
        if (highBias < 5)
        {
            highBias++;
            lowBias--;
        }
    }

    public void lowerBias()
    {
        if (lowBias < 5)
        {
            lowBias++;
            highBias--;
        }
    }

    public void start(int cycles)
    {
        Log.d("ENGINE", "Start Engine with " + cycles + " cycles");
        // At least 10 cycles
        if (cycles < 10) cycles = 10;
        // At most 1000 cycles
        if (cycles > 1000) cycles = 1000;
        runCycles(cycles);
    }

    public void startDefault()
    {
        start(20);
    }

    private void decreaseThreshold()
    {
        if (threshold - step >= minWeight)
        {
            threshold -= step;
        }
    }

    private void increaseThreshold()
    {
        if (threshold + step <= maxWeight)
        {
            threshold += step;
        }
    }

    private int weightedThreshold()
    {
        int lowerThreshold = threshold;
            int middlePoint = 3;
            int weight;
            if (highBias > middlePoint) {
                weight = highBias - middlePoint;
                lowerThreshold = (int) (lowerThreshold - (((lowerThreshold - lowerBound) / (double) middlePoint) * weight));
            } else if (lowBias > middlePoint) {
                weight = lowBias - middlePoint;
                lowerThreshold = (int) (lowerThreshold + (((maxValue - lowerThreshold) / (double) middlePoint) * weight));
            }

        return lowerThreshold;
    }

    private int drawValue()
    {
        int number = (maxValue - (lowerBound - 1));
        return random.nextInt(number) + lowerBound;
    }

    private int compare(int number, int weighted)
    {
        if (number <= weighted)
        {
            return DOWN_RESULT;
        }
        return UP_RESULT;
    }

    // Draws a value, compares it with the (weighted) threshold
    // and adjusts the threshold
    private int drawOutcome()
    {
        int randomNumber = drawValue();
        int result;

        if (weighted)
        {
            int weightedThreshold = weightedThreshold();
            result = compare(randomNumber, weightedThreshold);
            Log.d("PESO", "Soglia = " + threshold + " S.Pesata = " + weightedThreshold +
                    " estrattto = " + randomNumber + " esito = " + result);
        } else {
            result = compare(randomNumber, threshold);
        }

        // Adjust the threshold towards the drawn value
        adjustThreshold(randomNumber);

        return result;
    }

    private void adjustThreshold(int value)
    {
        if (value <= threshold)
        {
            decreaseThreshold();
        } else {
            increaseThreshold();
        }
    }

    private int runCycles(int count)
    {
        int result = NONE_RESULT;

        Log.d("ENGINE", "Nr Cycles = " + count);

        for (int i = 0; i < count; i++)
        {
            result = drawOutcome();

            if (result == lastResult)
            {
                streak++;
            } else {
                lastResult = result;
                streak = 1;
            }
        }
        return result;
    }

    public int runSession()
    {
        if (streak == NONE_RESULT)
            streak = 1;

        return runCycles(streak);
    }
}
