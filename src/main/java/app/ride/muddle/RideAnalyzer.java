/*
 * Cleans up a recorded track held in a Segment, rewriting its points in place, and adds derived
 * figures to a TrackMetrics. analyzeSegments is the main entry. It spreads out repeated timestamps
 * and builds per-point running totals. It drops points whose acceleration is out of bounds and
 * removes clusters of points scored as MUDDLE ranges. It then smooths the cadence and altitude
 * sentinels through LoessSmoother and, when settings.enabled, adds an hourly offset between the
 * heart-rate and cadence sentinels. It ends by rebuilding running totals, computing windowed rates
 * in computeRates and summing them in computeStats; each of these reads fields the one before
 * wrote, so that order must stay. Per-point state lives in each TrackPoint's altitudeData, which
 * computeRunningTotals creates, and values at or below -1000000 are treated as missing throughout.
 */
package app.ride.muddle;

import android.annotation.SuppressLint;
import android.util.Log;

import app.geometry.ProjectedLineSimplifier;
import app.export.Segment;
import app.export.TrackPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

/**
 * Holds one track and its settings; every method works directly on activity.points, and summary
 * figures are added to rather than reset, so running analyzeSegments twice processes
 * already-cleaned points and accumulates again.
 */
public class RideAnalyzer {
    /**
     * Mutated in place: points are removed from its list, and their timestamps, altitudes and
     * stats are overwritten.
     */
    public final Segment activity;
    public final OptimizerConfig settings;
    /**
     * Sorts residuals ascending so the median sits in the middle and the largest residuals at the
     * end.
     */
    public static final IndexedDeviation.DeviationComparator byValue = new IndexedDeviation.DeviationComparator();
    /**
     * Sorts outlier candidates back into track order so runs of neighbouring points can be
     * detected.
     */
    public static final IndexedDeviation.IndexComparator byIndex = new IndexedDeviation.IndexComparator();

    public RideAnalyzer(Segment activity, OptimizerConfig settings) {
        this.activity = activity;
        this.settings = settings;
    }

    @SuppressLint("DefaultLocale")
    public static String formatOneDecimal(double value) {
        return String.format("%1$.1f", value);
    }

    /**
     * Adds this track's figures to summary from the rates that computeRates stored in each point's
     * stats, so it must run after computeRates. Fields are either added to or only moved by
     * comparison, so earlier values in summary carry over.
     */
    public final void computeStats(TrackMetrics summary) {

        final int activityPointCount = activity.points.size();
        double[] altitudeChanges = new double[activityPointCount];
        double[] smoothedSpeeds = new double[activityPointCount];
        double[] curvatures = new double[activityPointCount];
        // A point counts as moving when its altitudeChange, which computeRates sets to distance
        // per second over the short window, reaches settings.smoothingFactor.
        final double lowSpeedThreshold = settings.smoothingFactor;
        int pointIndex = 0;
        for (TrackPoint point : activity.points) {
            final SegmentStats stats = point.altitudeData;

            // totalAscent grows by every point's distance, moving or not.
            summary.totalAscent += stats.distance;

            if (stats.altitudeChange >= lowSpeedThreshold) {
                summary.movingMillis += stats.timeDelta;
                summary.averageHeartRate += stats.distance;
            }

            // Uses cadenceChange when it is present, heartRateChange otherwise, and 0 when both
            // are NaN.
            double relevantValue = !Double.isNaN(stats.cadenceChange) ? stats.cadenceChange
                    : !Double.isNaN(stats.heartRateChange) ? stats.heartRateChange : 0;
            // Positive values accumulate in minAltitude and the size of negative ones in
            // maxAltitude; zero changes neither.
            if (relevantValue > 0) {
                summary.minAltitude += relevantValue;
            } else {
                summary.maxAltitude -= relevantValue;
            }

            // Slots whose stat is NaN keep the array default of 0, so every point takes part in
            // the percentile step below.
            altitudeChanges[pointIndex] = stats.altitudeChange;

            if (!Double.isNaN(stats.smoothedSpeed))
                smoothedSpeeds[pointIndex] = stats.smoothedSpeed;
            if (!Double.isNaN(stats.curvature)) {
                curvatures[pointIndex] = stats.curvature;
                // Positive curvature reaching settings.maxGradient goes to maxGrade,
                // caloriesEstimate and startTimeMillis, for example 2 against a limit of 1.5.
                // Smaller positive curvature goes to climbRate. Curvature of 0 or below takes the
                // lower branch, where values at or below settings.minSpeedLimit go to minGrade,
                // efficiency and endTimeMillis. Both middle groups share variability and
                // pauseMillis.
                if (stats.curvature > 0) {
                    if (!Double.isNaN(relevantValue)) {
                        if (stats.curvature >= settings.maxGradient) {
                            summary.maxGrade += relevantValue;
                            summary.caloriesEstimate += stats.distance;
                            summary.startTimeMillis += stats.timeDelta;
                        } else {
                            summary.climbRate += relevantValue;
                            summary.variability += stats.distance;
                            summary.pauseMillis += stats.timeDelta;
                        }
                    }
                } else if (!Double.isNaN(relevantValue)) {
                    if (stats.curvature <= settings.minSpeedLimit) {
                        summary.minGrade -= relevantValue;
                        summary.efficiency += stats.distance;
                        summary.endTimeMillis += stats.timeDelta;
                    } else {
                        summary.descentRate -= relevantValue;
                        summary.variability += stats.distance;
                        summary.pauseMillis += stats.timeDelta;
                    }
                }
            }

            pointIndex++;
        }//for

        // The calculator's values field refers to the same array, so it sees the sort done on the
        // next line; maxHeartRate is only ever raised by the result.
        final PercentileCalculator percentileCalculator = new PercentileCalculator();
        percentileCalculator.values = altitudeChanges;
        Arrays.sort(altitudeChanges);
        final int[] histogram = percentileCalculator.buildHistogram(100);
        if (histogram != null) {
            final double altitude = percentileCalculator.upperPercentile(0.05f, 1.5f, 2);
            if (altitude > summary.maxHeartRate)
                summary.maxHeartRate = altitude;
        }

        // settings.enabled switches the percentile arguments from 0.90 and 0.20 to 0.10 and 0.05,
        // for both the speed and the curvature arrays.
        float distancePercentile = 0.90f;
        float speedPercentile = 0.20f;
        if (settings.enabled) {
            distancePercentile = 0.10f;
            speedPercentile = 0.05f;
        }
        final PercentileCalculator speedCalculator = new PercentileCalculator();
        speedCalculator.values = smoothedSpeeds;
        Arrays.sort(smoothedSpeeds);
        if (speedCalculator.buildHistogram(200) != null) {
            final double distance = speedCalculator.upperPercentile(distancePercentile, 2.0f, 2);
            final double speed = speedCalculator.lowerPercentile(speedPercentile, 2.0f, 2);
            // totalDistance and averageCadence are only raised, and pace and maxCadence only
            // lowered, by these percentiles.
            if (summary.totalDistance < distance)
                summary.totalDistance = distance;
            if (summary.pace > speed)
                summary.pace = speed;
        }

        final PercentileCalculator curvatureCalculator = new PercentileCalculator();
        curvatureCalculator.values = curvatures;
        Arrays.sort(curvatures);
        if (curvatureCalculator.buildHistogram(200) != null) {
            final double medianCadence = curvatureCalculator.upperPercentile(distancePercentile, 2.0f, 2);
            final double maxCadence = curvatureCalculator.lowerPercentile(speedPercentile, 2.0f, 2);
            if (summary.averageCadence < medianCadence)
                summary.averageCadence = medianCadence;
            if (summary.maxCadence > maxCadence)
                summary.maxCadence = maxCadence;
        }

        final int pointCount = activity.points.size();
        // Tracks of four or fewer points stop here, after the percentile step but before the
        // simplified climb sums.
        if (pointCount <= 4)
            return;
        final List<TrackPoint> pts1 = activity.points;
        double distanceThreshold = settings.maxSpeedLimit;
        final TrackPoint[] pts2 = pts1.toArray(new TrackPoint[0]);
        // settings.maxSpeedLimit is the simplifier's tolerance, and climb and descent are summed
        // only between consecutive points it returns.
        final TrackPoint[] simplified = (TrackPoint[]) new ProjectedLineSimplifier<TrackPoint>(new TrackPoint[0], PointAccessors.POINT_ACCESSOR)
                .simplify(pts2, distanceThreshold, false);
        activity.points.size();
        TrackPoint previous = null;
        for (TrackPoint point : simplified) {
            if (previous != null && point != null) {
                int thisAlt = point.getAltitude();
                int previousAlt = previous.getAltitude();
                // Pairs where either altitude is at or below -1000000 are skipped. centiToDouble
                // converts the integer difference, then positive values go to averageSpeed and the
                // size of negative ones to maxSpeed.
                if (thisAlt > -1000000 && previousAlt > -1000000) {
                    final double altitudeDelta = TrackPoint.centiToDouble(thisAlt - previousAlt);
                    if (altitudeDelta > 0)
                        summary.averageSpeed += altitudeDelta;
                    else if (altitudeDelta < 0)
                        summary.maxSpeed -= altitudeDelta;
                }
            }
            previous = point;
        }
        formatOneDecimal(summary.minAltitude);
        formatOneDecimal(summary.averageSpeed);
    }

    /**
     * Creates stats where they are missing and updates points in list order, each against its
     * predecessor, with null for the first point. totalDistance is cumulativeDistance shifted by
     * initial.
     */
    public final void computeRunningTotals(double initial) {
        TrackPoint previous = null;
        for (TrackPoint point : activity.points) {
            SegmentStats stats = point.altitudeData;
            // Stats are created on first use, which lets the later passes read altitudeData on
            // every point without null checks.
            if (stats == null) {
                stats = new SegmentStats();
                point.altitudeData = stats;
            }
            stats.update(point, previous, settings);
            // analyzeSegments passes the summary's totalAscent taken at entry as initial.
            stats.totalDistance = stats.cumulativeDistance + initial;
            previous = point;
        }
    }

    /**
     * Throws on an empty point list, through get(0). Timestamps are repaired before any totals
     * because later speeds divide by time differences. computeRunningTotals runs again after each
     * step that removes points, so that cumulative distances match the current list.
     */
    public void analyzeSegments(TrackMetrics summary) {
        final PointState muddleState = PointState.MUDDLE;
        // Read before computeStats adds to totalAscent at the end, so all three
        // computeRunningTotals calls get the same starting offset.
        double altitudeOffset = summary.totalAscent;
        List<TrackPoint> points = activity.points;

        // The number of timestamps moved forward is stored as the segments count.
        summary.optimizationStats.segments = fixDuplicateTimes();
        long startTime = points.get(0).timestamp;
        // durationMillis grows only when the first timestamp is positive.
        if (startTime > 0) {
            summary.durationMillis += points.get(points.size() - 1).timestamp - startTime;
        }

        computeRunningTotals(altitudeOffset);

        // Acceleration outlier removal and muddle detection run only on tracks of more than 20
        // points.
        if (points.size() > 20) {
            int outliers = summary.optimizationStats.outliers;
            final List<TrackPoint> outlierPoints = new ArrayList<>();
            final double maxValue = settings.maxGapDistance;
            final double minValue = settings.minGradient;
            final List<TrackPoint> pointList = activity.points;
            int removalIndex = 1;
            // Only interior points are tested. The last point is never removed, so after a removal
            // there is still an element at removalIndex, the former successor, and one at
            // removalIndex - 1.
            while (removalIndex < pointList.size() - 1) {
                final TrackPoint point = pointList.get(removalIndex);
                final SegmentStats stats = point.altitudeData;
                final double acceleration = stats.acceleration;
                // A point is dropped when its acceleration is above settings.maxGapDistance or
                // below settings.minGradient.
                if (acceleration > maxValue || acceleration < minValue) {
                    outlierPoints.add(point);
                    pointList.remove(removalIndex);
                    final TrackPoint nextPoint = pointList.get(removalIndex);
                    final TrackPoint prevPoint = pointList.get(removalIndex - 1);
                    // The successor is recomputed against its new predecessor; removalIndex is not
                    // advanced, so the next pass re-tests that recomputed point.
                    nextPoint.altitudeData.update(nextPoint, prevPoint, settings);
                } else {
                    removalIndex++;
                }
            }
            outlierPoints.size();
            // The number of points dropped here is added to the stored outlier count.
            summary.optimizationStats.outliers = outliers + outlierPoints.size();

            final SpeedProfile segAnalyzerConfig = settings.speedProfile;
            // Muddle detection needs a speedProfile with positive maxSpeed, which serves both as
            // the simplifier tolerance and as the radius around each span's mean point.
            if (segAnalyzerConfig != null) {
                Segment activity = this.activity;
                TrackOptimizationStat stat = summary.optimizationStats;
                List<RangeCounts> segments;
                if (segAnalyzerConfig.maxSpeed > 0) {
                    segments = new ArrayList<>();
                    SpeedProfile config = settings.speedProfile;
                    TrackPoint[] pointArray = activity.points.toArray(new TrackPoint[0]);
                    for (int i = 0; i < pointArray.length; i++) {
                        final TrackPoint point = pointArray[i];
                        // Each stats.index is set to the array position so that simplified points
                        // can be mapped back into pointArray.
                        point.altitudeData.index = i;
                    }
                    final TrackPoint[] simplified = (TrackPoint[]) new ProjectedLineSimplifier<TrackPoint>(new TrackPoint[0], PointAccessors.POINT_ACCESSOR)
                            .simplify(pointArray, config.maxSpeed, false);
                    final int simplifiedCount = simplified.length;
                    final List<RangeCounts> muddleRanges = new ArrayList<>();
                    // Each consecutive pair of simplified points bounds a span; ranges are
                    // searched only strictly between the pair's indices.
                    for (int ix = 1; ix < simplifiedCount; ++ix) {
                        final TrackPoint segmentStart = simplified[ix - 1];
                        final TrackPoint segmentEnd = simplified[ix];
                        final int startIndex = segmentStart.altitudeData.index;
                        final int nextEnd = segmentEnd.altitudeData.index;
                        RangeCounts muddleRange = null;
                        // At most 50 ranges are accepted per span. Each pass restarts right after
                        // the last accepted range.
                        for (int pass = 0; pass < 50; pass++) {
                            // continue searching right after the previously found range
                            final int nextBegin = muddleRange != null ? muddleRange.second + 1 : startIndex;
                            final SpeedProfile muddleSettings = settings.speedProfile;
                            final int rangeSize = nextEnd - nextBegin + 1;
                            muddleRange = null;
                            // A span that is out of bounds, or shorter than windowSize points,
                            // yields no range.
                            if (nextBegin >= 0 && nextEnd <= pointArray.length - 1 && rangeSize >= muddleSettings.windowSize) {
                                int cursor = nextBegin + 1;
                                final int lastInner = nextEnd - 1;
                                // lastInner is below zero only when nextEnd is 0, and then the
                                // average runs to the end of the array.
                                final int averageEnd = lastInner < 0 ? pointArray.length - 1 : lastInner;
                                long latitudeSum = 0;
                                long longitudeSum = 0;
                                long altitudeSum = 0;
                                long timeSum = 0;
                                int countWithAlt = 0;
                                // Averages coordinates, timestamps and present altitudes over the
                                // inner points, so inner latitudes of 100 and 300 give 200. The
                                // long sums keep many values from overflowing before the division.
                                for (int i = cursor; i <= averageEnd; ++i) {
                                    final TrackPoint innerPoint = pointArray[i];
                                    latitudeSum += innerPoint.latitudeE6;
                                    longitudeSum += innerPoint.longitudeE6;
                                    if (innerPoint.hasAltitude()) {
                                        altitudeSum += innerPoint.defaultAltitude;
                                        countWithAlt++;
                                    }
                                    timeSum += innerPoint.timestamp;
                                }
                                final int reducedCount = averageEnd - cursor + 1;
                                // With no altitude among the inner points, the mean point gets
                                // -1000000.
                                final int meanAlt = countWithAlt > 0 ? (int) (altitudeSum / countWithAlt) : -1000000;
                                final long reducedCountLong = reducedCount;
                                final TrackPoint meanPoint = new TrackPoint(timeSum / reducedCountLong, (int) (latitudeSum / reducedCountLong), (int) (longitudeSum / reducedCountLong), meanAlt);
                                TrackPoint sampledPoint = pointArray[nextBegin];
                                int rangeBegin = -1;
                                int rangeEnd = -1;
                                double rangeRadiusSum = 0;
                                double rangeTurnSum = 0;
                                // Points within muddleSettings.maxSpeed of the mean point extend
                                // the range, and points outside it are skipped until a range
                                // starts. The first outside point after a start ends the range,
                                // and stepping cursor back makes rangeEnd the last inside point.
                                while (cursor < nextEnd) {
                                    final TrackPoint current = pointArray[cursor];
                                    final double sampleDistance = meanPoint.distanceTo(current);
                                    if (sampleDistance <= muddleSettings.maxSpeed) {
                                        if (rangeBegin == -1) {
                                            rangeBegin = cursor;
                                        }
                                        rangeRadiusSum += sampleDistance;
                                        // The turn is the bearing change from the previously
                                        // visited point, folded into 0 to 180: bearings 350 and 10
                                        // give 340, folded to 20. A null bearing gives 0.
                                        final Double turn1 = current.altitudeData.bearing;
                                        final Double turn2 = sampledPoint.altitudeData.bearing;
                                        double turnAngle = 0;
                                        if (turn1 != null && turn2 != null) {
                                            turnAngle = Math.abs(turn1 - turn2) % 360;
                                            if (turnAngle > 180)
                                                turnAngle = 360 - turnAngle;
                                        }
                                        // A point with near-zero turn, bearing 0 and distance
                                        // below 0.1 counts as a 50-degree turn, which raises the
                                        // turn score of ranges containing such points.
                                        if (turnAngle < 1 && current.altitudeData.bearing == 0 && current.altitudeData.distance < 0.1)
                                            turnAngle = 50;
                                        rangeTurnSum += turnAngle;
                                        sampledPoint = current;
                                        cursor++;
                                    } else if (rangeBegin == -1) {
                                        sampledPoint = current;
                                        cursor++;
                                    } else {
                                        cursor--;
                                        rangeEnd = cursor;
                                        break;
                                    }
                                }
                                if (rangeBegin != -1) {
                                    // the range reached the end of the simplified segment
                                    if (rangeEnd == -1)
                                        rangeEnd = lastInner;
                                    // Ranges shorter than windowSize points are not scored.
                                    final int rangeLength = rangeEnd - rangeBegin + 1;
                                    if (rangeLength >= muddleSettings.windowSize) {
                                        final double[] componentScores = {0, 0, 0, 0, 0, 0};
                                        if (rangeEnd < 0 || rangeEnd >= pointArray.length || rangeBegin >= pointArray.length) {
                                            Log.w("acme-MudRem", "muddleEnd/Begin going crazy e=" + rangeEnd + " b=" + rangeBegin);
                                        } else if (pointArray[rangeEnd].altitudeData != null) {
                                            final double deltaDistance = pointArray[rangeEnd].altitudeData.cumulativeDistance - pointArray[rangeBegin].altitudeData.cumulativeDistance;
                                            final double deltaTime = pointArray[rangeEnd].timestamp - pointArray[rangeBegin].timestamp;
                                            // Average speed is distance per second, since
                                            // deltaTime is in milliseconds: 40 over 20000 ms gives
                                            // 2.
                                            final double avgSpeed = deltaDistance / (deltaTime / 1000.0);
                                            final double baseSpeed = muddleSettings.baseSpeed;
                                            double rangeScore = 0;
                                            double scoreContribution;
                                            // Speed score: below 10% of baseSpeed it is 8. Up to
                                            // baseSpeed it is baseSpeed / avgSpeed, limited
                                            // through MathUtil.min to 6, so a quarter of
                                            // baseSpeed gives 4. Above baseSpeed it is negative,
                                            // so twice baseSpeed gives -2.
                                            if (avgSpeed < 0.1 * baseSpeed) {
                                                scoreContribution = 8;
                                            } else if (avgSpeed <= baseSpeed) {
                                                scoreContribution = MathUtil.min(6, baseSpeed / avgSpeed);
                                            } else {
                                                scoreContribution = -avgSpeed / baseSpeed;
                                            }
                                            componentScores[0] = scoreContribution;
                                            rangeScore += scoreContribution;

                                            // Compares the mean distance from the mean point with
                                            // half of maxSpeed. With maxSpeed 20, a mean of 5
                                            // gives 20 / 10 = 2 and a mean of 15 gives -30 / 20 =
                                            // -1.5, so tighter clusters score higher.
                                            final double rangeAverageDelta = rangeRadiusSum / rangeLength;
                                            if (rangeAverageDelta < muddleSettings.maxSpeed / 2) {
                                                scoreContribution = MathUtil.min(3, muddleSettings.maxSpeed / (rangeAverageDelta * 2));
                                            } else {
                                                scoreContribution = rangeAverageDelta * -2 / muddleSettings.maxSpeed;
                                            }
                                            componentScores[1] = scoreContribution;
                                            rangeScore += scoreContribution;

                                            // Compares the mean turn per point with climbLimit.
                                            // With climbLimit 30, an average of 30 gives 30 * 3 /
                                            // 30 + 1 = 4 and an average of 18 gives -(30 - 18) / 3
                                            // = -4.
                                            final double rangeTurnAverage = rangeTurnSum / rangeLength;
                                            if (rangeTurnAverage >= muddleSettings.climbLimit) {
                                                scoreContribution = MathUtil.min(5, rangeTurnAverage * 3 / muddleSettings.climbLimit + 1);
                                            } else {
                                                scoreContribution = MathUtil.min(5, (muddleSettings.climbLimit - rangeTurnAverage) / 3) * -1;
                                            }
                                            componentScores[2] = scoreContribution;
                                            rangeScore += scoreContribution;

                                            // Scores duration in minutes times descentLimit, so 2
                                            // minutes with descentLimit 1.5 gives 3.
                                            scoreContribution = MathUtil.min(10, deltaTime / 60000.0 * muddleSettings.descentLimit);
                                            componentScores[3] = scoreContribution;
                                            rangeScore += scoreContribution;

                                            // Only positive grades enter, and if their mean
                                            // exceeds accelLimit the range loses one point. A
                                            // range with no positive grade gets no penalty.
                                            RunningStats gradeStats = null;
                                            for (int i = rangeBegin; i <= rangeEnd; i++) {
                                                final SegmentStats innerStats = pointArray[i].altitudeData;
                                                if (innerStats.grade > 0) {
                                                    if (gradeStats == null)
                                                        gradeStats = new RunningStats();
                                                    final double percentGrade = innerStats.grade;
                                                    gradeStats.count++;
                                                    gradeStats.sum += percentGrade;
                                                    if (percentGrade > gradeStats.max)
                                                        gradeStats.max = percentGrade;
                                                    if (percentGrade < gradeStats.min)
                                                        gradeStats.min = percentGrade;
                                                }
                                            }
                                            if (gradeStats != null) {
                                                final int gradeCount = gradeStats.count;
                                                if (gradeCount > 0 && gradeStats.sum / gradeCount > muddleSettings.accelLimit) {
                                                    componentScores[4] = -1;
                                                    rangeScore -= 1;
                                                }
                                            }

                                            // Divides the path length by the straight distance
                                            // between the range ends: 150 along a 100 line gives
                                            // 1.5 and scores -1, and a ratio above 4 scores 3. A
                                            // zero straight distance makes the ratio infinite or
                                            // NaN, which also scores 3.
                                            final double arcLengthRatio = deltaDistance / pointArray[rangeBegin].distanceTo(pointArray[rangeEnd]);

                                            if (Double.isInfinite(arcLengthRatio) || Double.isNaN(arcLengthRatio)) {
                                                scoreContribution = 3;
                                            } else if (arcLengthRatio <= 1.15) {
                                                scoreContribution = -3;
                                            } else if (arcLengthRatio <= 1.25) {
                                                scoreContribution = -2;
                                            } else if (arcLengthRatio <= 1.5) {
                                                scoreContribution = -1;
                                            } else if (arcLengthRatio <= 2) {
                                                scoreContribution = 0;
                                            } else if (arcLengthRatio <= 3) {
                                                scoreContribution = 1;
                                            } else if (arcLengthRatio <= 4) {
                                                scoreContribution = 2;
                                            } else {
                                                scoreContribution = 3;
                                            }
                                            componentScores[5] = scoreContribution;

                                            // The arc score is added only here, so rangeScore
                                            // holds the first five parts. A range is accepted when
                                            // the sum of all six reaches brakeLimit.
                                            if (rangeScore + scoreContribution >= muddleSettings.brakeLimit) {
                                                muddleRange = new RangeCounts();
                                                muddleRange.first = rangeBegin;
                                                muddleRange.second = rangeEnd;
                                            }
                                        } else {
                                            Log.w("acme-MudRem", "points[muddleEnd] null or w/out calc " + pointArray[rangeEnd]);
                                        }
                                    }
                                }
                            }
                            // A pass that accepts nothing ends the search in this span.
                            if (muddleRange == null)
                                break;
                            muddleRanges.add(muddleRange);
                        }
                    }
                    // mark each range and its neighbours, last range first
                    for (int k = muddleRanges.size() - 1; k >= 0; k--) {
                        // When ranges are two points apart, one point is both the after-neighbour
                        // of the earlier range and the before-neighbour of the later. Walking
                        // backwards writes the earlier range last, so that shared point ends as
                        // SUB_SEGMENT_START.
                        final RangeCounts range = muddleRanges.get(k);
                        int index = range.first;
                        // range.first is at least one past a span start and range.second at most
                        // one before a span end, so both neighbours exist in pointArray.
                        final TrackPoint before = pointArray[index - 1];
                        final TrackPoint after = pointArray[range.second + 1];
                        before.altitudeData.segmentType = PointState.SUB_SEGMENT_END;
                        range.count = 0;
                        for (; index <= range.second; index++) {
                            pointArray[index].altitudeData.segmentType = muddleState;
                            range.count++;
                        }
                        after.altitudeData.segmentType = PointState.SUB_SEGMENT_START;
                    }
                    // Each accepted range adds one to muddles and its marked point count to
                    // muddlePoints.
                    if (stat != null) {
                        for (RangeCounts range : muddleRanges) {
                            stat.muddles++;
                            stat.muddlePoints += range.count;
                        }
                    }
                    segments = muddleRanges;
                } else {
                    segments = Collections.emptyList();
                }
                // MUDDLE points are removed from the list itself, and running totals are rebuilt
                // so cumulative distances skip the removed clusters. The neighbours keep their
                // SUB_SEGMENT markers, which make computeRates give those points zero rates.
                if (segments.size() > 0) {
                    final Segment activity1 = this.activity;
                    final ListIterator<TrackPoint> pointIterator = activity1.points.listIterator();
                    final int startCount = activity1.points.size();
                    while (pointIterator.hasNext()) {
                        final TrackPoint p = pointIterator.next();
                        final SegmentStats stats = p.altitudeData;
                        if (stats != null && stats.segmentType == muddleState)
                            pointIterator.remove();
                    }
                    Math.round((startCount - activity1.points.size()) * 100.0f / startCount);

                    computeRunningTotals(altitudeOffset);
                }
            }
        }

        // When settings.enabled, cadenceSentinel is smoothed against scaled distance. Missing
        // entries get value 0 and weight 0.
        if (settings.enabled) {
            final List<TrackPoint> points6 = activity.points;
            final int activityPointCount = points6.size();
            final double[] distanceStamps = new double[activityPointCount];
            final double[] cadenceValues = new double[activityPointCount];
            final double[] weightValues = new double[activityPointCount];
            int i = 0;
            for (TrackPoint point : points6) {
                // The smoother's x values must rise strictly, so any value not above its
                // predecessor is set 0.000001 past it and logged.
                double t = jitter(point.altitudeData.cumulativeDistance, i);
                distanceStamps[i] = t;
                if (i > 0 && distanceStamps[i] <= distanceStamps[i - 1]) {
                    Log.w("acme-TSC", "not strictly increasing; index=" + i);
                    distanceStamps[i] = distanceStamps[i - 1] + 0.000001;
                }
                final int cadenceValue = point.altitudeData.cadenceSentinel;
                if (cadenceValue > -1000000) {
                    cadenceValues[i] = cadenceValue;
                    weightValues[i] = 1.0;
                } else {
                    cadenceValues[i] = 0;
                    weightValues[i] = 0;
                }
                i++;
            }

            // Works out to half the point count, capped at 99: 60 points give 30, and 300 give 99.
            final int cadenceSegment = Math.min(99, Math.max(activityPointCount / 2, Math.round((float) (activityPointCount * 0.1))));
            final LoessSmoother smoother = new LoessSmoother(cadenceSegment, 0, 0.00001);
            final double[] smoothedCadence = smoother.smooth(distanceStamps, cadenceValues, weightValues);
            i = 0;
            for (TrackPoint j : points6) {
                SegmentStats stats = j.altitudeData;
                // Points whose smoothed value is exactly 0 keep their original cadenceSentinel, as
                // do points that had none.
                if (stats.cadenceSentinel > -1000000 && smoothedCadence[i] != 0) {
                    stats.cadenceSentinel = Math.round((float) smoothedCadence[i]);
                }
                i++;
            }
        }

        // Measures the mean absolute change of gradient between neighbouring points, skipping any
        // pair with a NaN side: gradients 2, 8, 3 give (6 + 5) / 2 = 5.5.
        int segmentCount = 0;
        SegmentStats priorStats = null;
        double gradeDeltaSum = 0;
        for (final TrackPoint segmentPoint : activity.points) {
            final SegmentStats stats = segmentPoint.altitudeData;
            if (priorStats != null) {
                if (!Double.isNaN(stats.gradient) && !Double.isNaN(priorStats.gradient)) {
                    final double diff = priorStats.gradient - stats.gradient;
                    segmentCount++;
                    gradeDeltaSum += Math.abs(diff);
                }

            }
            priorStats = stats;
        }

        boolean useOriginalHR;
        // A mean of 5.5 is not below 5.0, so such a track takes the smoothing branch. With no
        // valid pair, the original values are used.
        if (segmentCount != 0) {
            final double deviation = gradeDeltaSum / segmentCount;
            formatOneDecimal(deviation);
            useOriginalHR = deviation < 5.0;
        } else {
            useOriginalHR = true;
        }

        // Without smoothing, heartRateSentinel is simply each point's defaultAltitude.
        if (useOriginalHR) {
            for (TrackPoint j : activity.points) {
                j.altitudeData.heartRateSentinel = j.defaultAltitude;
            }
        } else {
            TrackOptimizationStat statistics = summary.optimizationStats;
            int originalUnreliableCount = statistics.unreliableAltCount;
            final List<TrackPoint> pointList = activity.points;
            final int pointCount = pointList.size();
            int reliableCount = 0;
            // Altitude outlier marking needs at least six points. It fits a curve to
            // defaultAltitude and measures each point's residual from it.
            if (pointCount >= 6) {
                final double[] distanceStamps = new double[pointCount];
                final double[] altValues = new double[pointCount];
                final double[] weightValues = new double[pointCount];
                int i = 0;
                for (TrackPoint j : pointList) {
                    double t = jitter(j.altitudeData.cumulativeDistance, i);
                    distanceStamps[i] = t;
                    if (i > 0 && distanceStamps[i] <= distanceStamps[i - 1]) {
                        Log.w("acme-TSC", "not strictly increasing; index=" + i);
                        distanceStamps[i] = distanceStamps[i - 1] + 0.000001;
                    }
                    final int alt = j.defaultAltitude;
                    // Missing altitudes leave value and weight at the array default of 0, and
                    // their residual is set to 0 below, so they sort among the smallest.
                    if (alt > -1000000) {
                        altValues[i] = alt;
                        weightValues[i] = 1.0;
                    }
                    i++;
                }

                final int altSmoothSpan = pointCount / 2;

                // The span is half the point count, kept between 2 and 141, so 40 points give 20.
                final LoessSmoother smoother = new LoessSmoother(Math.min(141, Math.max(2, Math.max(altSmoothSpan, Math.round((float) (pointCount * 0.1))))), 0, 0.00001);
                double[] smoothedAltitude = smoother.smooth(distanceStamps, altValues, weightValues);

                final IndexedDeviation[] absDiffs = new IndexedDeviation[pointCount];
                for (int j = 0; j < pointCount; j++) {
                    absDiffs[j] = new IndexedDeviation(j, weightValues[j] != 0 ? Math.abs(altValues[j] - smoothedAltitude[j]) : 0);
                }

                Arrays.sort(absDiffs, byValue);
                // After the sort by residual, position pointCount / 2 holds the median, the upper
                // one for even counts. A point needs 4.5 times that residual to be an outlier.
                final double altitudeDeviation = absDiffs[altSmoothSpan].deviation;
                formatOneDecimal(altitudeDeviation);
                final double cutoffDeviation = altitudeDeviation * 4.5;

                // Only the top 5% of residuals are candidates: with 100 points that is sorted
                // positions 95 to 99, so at most five points are marked however many exceed the
                // cutoff.
                final int altOutlierStart = Math.round(pointCount * 0.95f);
                final int altOutlierEnd = pointCount;
                final int altOutlierEstimate = Math.round(pointCount * 0.05f);
                final List<IndexedDeviation> outliers = new ArrayList<>(altOutlierEstimate);
                for (int j = altOutlierStart; j < altOutlierEnd; j++) {
                    final IndexedDeviation devIndex = absDiffs[j];
                    if (devIndex.deviation >= cutoffDeviation) {
                        outliers.add(devIndex);
                    }
                }
                Collections.sort(outliers, byIndex);
                // after ten adjacent outliers the run is skipped and counting starts over
                int prevIndex = -1;
                int consecutiveDeviations = 0;
                for (IndexedDeviation ud : outliers) {
                    int index = ud.index;
                    // The counter grows only on an adjacent index. When it reaches 10, that point
                    // is left unmarked and prevIndex is cleared, so the following candidate is
                    // marked again.
                    if (prevIndex == index - 1 && ++consecutiveDeviations >= 10) {
                        prevIndex = -1;
                        consecutiveDeviations = 0;
                        continue;
                    }
                    // Marked points get -1000000, which gives them weight 0 in the elevation
                    // smoothing below.
                    pointList.get(index).defaultAltitude = -1000000;
                    reliableCount++;
                    prevIndex = index;
                }//for
            }//if
            // reliableCount holds the number of points just marked, and it is added to the stored
            // count.
            statistics.unreliableAltCount = originalUnreliableCount + reliableCount;
            final List<TrackPoint> smoothPoints = activity.points;
            final int smoothCount = smoothPoints.size();
            final double[] distanceStamps = new double[smoothCount];
            final double[] altValues = new double[smoothCount];
            final double[] weightValues = new double[smoothCount];
            int i = 0;
            for (TrackPoint j : smoothPoints) {
                double t = jitter(j.altitudeData.cumulativeDistance, i);
                distanceStamps[i] = t;
                if (i > 0 && distanceStamps[i] <= distanceStamps[i - 1]) {
                    Log.w("acme-TSC", "not strictly increasing; index=" + i);
                    distanceStamps[i] = distanceStamps[i - 1] + 0.000001;
                }
                // Values come from getElevation. A non-zero weight needs both a real
                // defaultAltitude and a non-zero validityFlag, and it falls as the point's
                // distance field grows: 12 gives 0.8, 25 gives 0.5, and anything above 30 gives
                // 0.3.
                final int altValue = j.getElevation();
                if (altValue > -1000000) {
                    altValues[i] = altValue;
                    double weight;
                    if (j.defaultAltitude != -1000000 && j.altitudeData.validityFlag != 0) {
                        final float distance = j.distance;
                        if (distance <= 0)
                            weight = 1;
                        else if (distance <= 6)
                            weight = 1;
                        else if (distance <= 10)
                            weight = 0.9;
                        else if (distance <= 15)
                            weight = 0.8;
                        else if (distance <= 20)
                            weight = 0.6;
                        else if (distance <= 30)
                            weight = 0.5;
                        else
                            weight = 0.3;
                    } else {
                        weight = 0;
                    }
                    weightValues[i] = weight;
                }
                i++;
            }

            // An empty list throws here, before checkFinite and the smoothing run.
            if (smoothCount == 0)
                throw new IllegalArgumentException("NoDataException");
            LoessSmoother.checkFinite(altValues);
            LoessSmoother.checkFinite(weightValues);
            // median over up to five weighted neighbours before smoothing
            final double[] medianValues;
            if (smoothCount == 1) {
                medianValues = new double[]{altValues[0]};
            } else if (smoothCount == 2) {
                medianValues = new double[]{altValues[0], altValues[1]};
            } else {
                medianValues = new double[smoothCount];
                final double[] neighbours = new double[5];
                for (int k = 0; k < smoothCount; k++) {
                    if (weightValues[k] != 0.0) {
                        // The window k-2 to k+2 is clipped to the array, then shrunk from each end
                        // past zero-weight points, stopping at k. Zero-weight points inside the
                        // window still count. Points with zero weight keep medianValues at 0.
                        int from = Math.max(0, k - 2);
                        while (weightValues[from] == 0.0 && from < k)
                            from++;
                        int to = Math.min(k + 2, smoothCount - 1);
                        while (weightValues[to] == 0.0 && to > k)
                            to--;
                        final int neighbourCount = to - from + 1;
                        // Three or more values give the middle after sorting, the upper middle for
                        // four: 10, 40, 20, 30 sort to 10, 20, 30, 40 and give 30. Fewer values
                        // keep the point's own value.
                        if (neighbourCount >= 3) {
                            System.arraycopy(altValues, from, neighbours, 0, neighbourCount);
                            Arrays.sort(neighbours, 0, neighbourCount);
                            medianValues[k] = neighbours[neighbourCount / 2];
                        } else {
                            medianValues[k] = altValues[k];
                        }
                    }
                }
            }

            // The span is half the point count, capped at 89.
            final int hrSegment = Math.min(89, Math.max(smoothCount / 2, Math.round((float) (smoothCount * 0.1))));
            final LoessSmoother smoother = new LoessSmoother(hrSegment, 0, 0.00001);
            final double[] smoothedHR = smoother.smooth(distanceStamps, medianValues, weightValues);

            int j = 0;
            for (TrackPoint point1 : smoothPoints) {
                final SegmentStats s = point1.altitudeData;
                // Every point receives the rounded smoothed value, including points that had
                // weight 0.
                s.heartRateSentinel = Math.round((float) smoothedHR[j]);

                // defaultAltitude is then taken from getElevation unless that returns -1000000.
                final int altAfter = point1.getElevation();
                if (altAfter != -1000000)
                    point1.defaultAltitude = altAfter;
                j++;
            }
        }

        // When settings.enabled, the offset heartRateSentinel minus cadenceSentinel is summarised
        // per hour. That hourly offset is then added to cadenceSentinel to produce
        // elevationSentinel.
        if (settings.enabled) {
            final List<TrackPoint> pointList = activity.points;
            final TrackPoint firstPoint = pointList.get(0);
            long oneHourLimit = firstPoint.timestamp;

            final List<Integer> medianPerInterval = new ArrayList<>(8);
            // Starts at 60 * 60 and afterwards holds the previous interval's delta count. It also
            // sizes the list.
            int prevInterval = 60 * 60;
            final List<Integer> deltas = new ArrayList<>(prevInterval);
            for (TrackPoint point : pointList) {
                // An interval closes at the first point more than an hour after the interval
                // start, and the next interval starts at that point's time, so intervals follow
                // the points rather than fixed hours.
                if (point.timestamp > 3600000L + oneHourLimit) {
                    medianPerInterval.add(medianOf(deltas));
                    prevInterval = deltas.size();
                    deltas.clear();
                    oneHourLimit = point.timestamp;
                }//if
                SegmentStats stats = point.altitudeData;
                // Only points with both sentinels present add a delta.
                if (stats.heartRateSentinel > -1000000 && stats.cadenceSentinel > -1000000) {
                    int delta = stats.heartRateSentinel - stats.cadenceSentinel;
                    deltas.add(delta);
                }//if
            }//for
            // A short final interval reuses the previous median. After an interval of 3000 deltas,
            // a final one with 1200 is at most half and reuses it, while one with 1600 uses its
            // own. With no earlier interval, its own median is used.
            if (deltas.size() <= prevInterval / 2 && medianPerInterval.size() != 0)
                medianPerInterval.add(medianPerInterval.get(medianPerInterval.size() - 1));
            else
                medianPerInterval.add(medianOf(deltas));

            final String s = "medianPerInterval=" + medianPerInterval;

            final int intervalCount = medianPerInterval.size();
            final int[] medianPerIntervalArray = new int[intervalCount];
            int l = 0;
            for (Integer i1 : medianPerInterval) {
                medianPerIntervalArray[l++] = i1;
            }

            final long intervalInMillis = 60 * 60 * 1000;
            final long firstTimestamp = pointList.get(0).timestamp;
            for (TrackPoint point : pointList) {
                SegmentStats stats = point.altitudeData;
                if (stats.cadenceSentinel > -1000000) {
                    final long elapsed = point.timestamp - firstTimestamp;
                    // intervalIndex counts whole hours since the first point, clamped to the last
                    // median, and withinHour is the fraction through that hour.
                    int intervalIndex = (int) (elapsed / intervalInMillis);
                    if (intervalIndex >= intervalCount)
                        intervalIndex = intervalCount - 1;
                    final float withinHour = elapsed % 3.6E06F / 3.6E06F;

                    int median;
                    final boolean leftHalf = withinHour < .5f;
                    // Each hourly median applies fully at mid-hour and blends linearly toward its
                    // neighbours. A quarter through hour 1 gives dr 0.75, so the result is 0.75 of
                    // median 1 plus 0.25 of median 0. The first half of the first hour and the
                    // second half of the last hour use their own median, which keeps the neighbour
                    // lookups in range.
                    if (intervalIndex == 0 && leftHalf || intervalCount == 1)
                        median = medianPerIntervalArray[0];
                    else if (intervalIndex == intervalCount - 1 && !leftHalf)
                        median = medianPerIntervalArray[intervalIndex];
                    else if (leftHalf) {
                        final int d = medianPerIntervalArray[intervalIndex - 1];
                        final int e = medianPerIntervalArray[intervalIndex];
                        final float dr = withinHour + .5f;
                        median = Math.round(e * dr + (1 - dr) * d);
                    } else {
                        final int d = medianPerIntervalArray[intervalIndex];
                        final int e = medianPerIntervalArray[intervalIndex + 1];
                        final float er = withinHour - .5f;
                        median = Math.round(e * er + (1 - er) * d);
                    }

                    stats.elevationSentinel = stats.cadenceSentinel + median;
                }
            }
        }

        // Totals are rebuilt before the final pass, because computeRates reads cumulativeDistance
        // and computeStats reads the rates that computeRates writes.
        computeRunningTotals(altitudeOffset);

        // The value getAltitude reports is stored back into defaultAltitude, unless it is
        // -1000000.
        for (TrackPoint point1 : activity.points) {
            final int altitude = point1.getAltitude();
            if (altitude != -1000000)
                point1.defaultAltitude = altitude;
        }
        computeRates();
        computeStats(summary);
    }

    /**
     * Fills altitudeChange, smoothedSpeed and curvature for each point from time windows around
     * it. WindowSearcher writes each window's begin and end into gradeWindow, looking them up in
     * the times, distances and altitudes arrays set here.
     */
    public final void computeRates() {
        WindowSearcher ws = new WindowSearcher(activity.points, settings);
        final boolean smoothAlt = ws.settings.enabled;

        final long alw;
        // The short window uses half of shortGapMillis. The long window uses half of
        // longGapMillis, unless settings.enabled, in which case both windows are the short one.
        final long halfAlw = ws.settings.shortGapMillis / 2;
        if (smoothAlt)
            alw = halfAlw;
        else
            alw = ws.settings.longGapMillis / 2;

        final int pointCount = ws.points.size();
        ws.times = new long[pointCount];
        ws.distances = new double[pointCount];
        ws.windowBounds = new int[pointCount];

        int index = 0;
        // The arrays follow the current point order and need stats on every point, so
        // computeRunningTotals must have run since the last removal.
        for (final TrackPoint pt : ws.points) {
            final SegmentStats p = pt.altitudeData;
            ws.distances[index] = p.cumulativeDistance;
            ws.times[index] = pt.timestamp;
            ws.windowBounds[index] = pt.getAltitude();
            index++;
        }

        int[] gradeWindow = new int[2];
        for (int i = 0; i < pointCount; i++) {
            final SegmentStats ps = ws.points.get(i).altitudeData;
            // The first point and points carrying muddle markers get zero rates and no window
            // lookup.
            if (i == 0 ||
                    ps.segmentType == PointState.SUB_SEGMENT_END ||
                    ps.segmentType == PointState.MUDDLE ||
                    ps.segmentType == PointState.SUB_SEGMENT_START) {
                ps.altitudeChange = 0;
                ps.smoothedSpeed = 0;
                ps.curvature = 0;
                continue;
            }
            ws.findWindow(i, halfAlw, gradeWindow);
            final int shortBegin = gradeWindow[0];
            final int shortEnd = gradeWindow[1];
            int b, e;
            // alw also equals halfAlw whenever both gap settings halve to the same value; the
            // short window then serves as the long one.
            if (alw == halfAlw) {
                b = shortBegin;
                e = shortEnd;
            } else {
                ws.findWindow(i, alw, gradeWindow);
                b = gradeWindow[0];
                e = gradeWindow[1];
            }
            // A window holding a single point gives zero rates.
            if (b == e) {
                ps.altitudeChange = 0;
                ps.smoothedSpeed = 0;
                ps.curvature = 0;
                continue;
            }//if

            final boolean same;
            final double shortLength;
            final double windowLength;
            final long shortDuration;
            final long longDuration;
            shortLength = ws.distances[shortEnd] - ws.distances[shortBegin];
            // When both windows coincide, the long window's length and duration are copied from
            // the short one.
            same = shortEnd == e && shortBegin == b;
            windowLength = same ? shortLength : ws.distances[e] - ws.distances[b];
            shortDuration = ws.times[shortEnd] - ws.times[shortBegin];
            longDuration = same ? shortDuration : ws.times[e] - ws.times[b];

            int altBegin = -1000000;
            // altBegin takes the first present altitude from b up to but not including i, and
            // altEnd the last present one from e down to i. Both must be present for a non-zero
            // difference.
            for (int j = b; j < i; j++) {
                altBegin = ws.windowBounds[j];
                if (altBegin > -1000000)
                    break;
            }//for
            int altEnd = -1000000;
            for (int j = e; j >= i; j--) {
                altEnd = ws.windowBounds[j];
                if (altEnd > -1000000)
                    break;
            }//for
            int altDifference = 0;
            if (altBegin > -1000000 && altEnd > -1000000)
                altDifference = altEnd - altBegin;

            // Short-window distance per second: 50 over 10000 ms gives 5. With zero duration, the
            // previous point's value is copied; i is at least 1 here, so that point exists.
            if (shortDuration > 0)
                ps.altitudeChange = shortLength / (shortDuration / 1000.0);
            else
                ps.altitudeChange = ws.points.get(i - 1).altitudeData.altitudeChange;

            // altDifference 300 over windowLength 150 gives curvature 2 from the raw integer
            // difference. A longDuration of 90000 ms is 1.5 minutes, so smoothedSpeed is the
            // centiToDouble-converted difference divided by 1.5.
            if (windowLength > 0 && longDuration > 0 && altDifference != 0) {
                final double d = TrackPoint.centiToDouble(altDifference);
                final double reds = longDuration / (60 * 1000.0);
                ps.smoothedSpeed = d / reds;
                ps.curvature = altDifference / windowLength;
            } else {
                ps.smoothedSpeed = 0;
                ps.curvature = 0;
            }
        }//for
    }

    /**
     * Returns the number of points whose timestamp was moved forward because it did not exceed the
     * previous, possibly corrected, timestamp.
     */
    public final int fixDuplicateTimes() {
        int changeCount = 0;
        long average = 0;
        long lastTime = -1;
        int timeCount = 0;
        for (TrackPoint point : activity.points) {
            // Only positive gaps count, and only after a previous timestamp above 0, so the first
            // point and zero timestamps add no gap.
            if (lastTime > 0 && point.timestamp > lastTime) {
                average += point.timestamp - lastTime;
                timeCount++;
            }
            lastTime = point.timestamp;
        }
        // The first point never adds a gap, so timeCount equals the list size only for an empty
        // list, which returns 0.
        if (timeCount == activity.points.size())
            return 0;
        // The step is 90% of the mean gap in integer arithmetic, kept between 500 and 60000 ms:
        // gaps totalling 10000 over 5 give 2000, so the step is 1800. With no positive gap, the
        // step is 1000.
        final long average2 = timeCount != 0 && average != 0
                ? Math.max(Math.min(average * 90 / timeCount / 100, 60 * 1000), 500)
                : 1000;

        long lastExpectedTime = -1;
        for (TrackPoint point : activity.points) {
            // Each point is compared with the previous point's final time, so repairs cascade:
            // 1000, 2000, 2000, 2500 with step 900 become 1000, 2000, 2900, 3800.
            if (lastExpectedTime >= 0 && point.timestamp <= lastExpectedTime) {
                changeCount++;
                point.timestamp = lastExpectedTime + average2;
            }
            lastExpectedTime = point.timestamp;
        }
        return changeCount;
    }

    /**
     * Returns the middle of a sorted copy, the upper middle for an even size: 9, 1, 7, 5 sorts to
     * 1, 5, 7, 9 and gives 7. An empty list gives 0, and the input list is left unsorted.
     */
    public final int medianOf(List<Integer> sample) {
        if (sample.size() == 0)
            return 0;

        final int[] sampleArray = new int[sample.size()];
        for (int i = 0; i < sample.size(); i++)
            sampleArray[i] = sample.get(i);
        Arrays.sort(sampleArray);
        final int median = sampleArray.length / 2;
        return sampleArray[median];
    }

    /**
     * Scales a cumulative distance by 0.05 and adds 0.000001 per index, so equal distances still
     * differ: 200 at index 3 gives 10.000003. Callers still enforce a strict increase afterwards.
     */
    public final double jitter(double distance, int count) {
        final double fudgeFactor = 0.05;
        return distance * fudgeFactor + 0.000001 * count;
    }

    /**
     * Pairs a point position with its altitude residual, so residuals can be sorted by size and
     * then mapped back to their points.
     */
    public static class IndexedDeviation {
        public final int index;
        public final double deviation;

        public IndexedDeviation(int index, double deviation) {
            this.index = index;
            this.deviation = deviation;
        }

        /**
         * Raw Comparator; any argument that is not an IndexedDeviation fails the cast.
         */
        public static class IndexComparator implements Comparator {
            @Override
            public int compare(Object o1, Object o2) {
                return Integer.compare(((IndexedDeviation) o1).index, ((IndexedDeviation) o2).index);
            }
        }

        /**
         * Raw Comparator ordering by deviation ascending. Double.compare gives NaN residuals a
         * fixed place at the end.
         */
        public static class DeviationComparator implements Comparator {
            @Override
            public int compare(Object o1, Object o2) {
                return Double.compare(((IndexedDeviation) o1).deviation, ((IndexedDeviation) o2).deviation);
            }
        }
    }

}
