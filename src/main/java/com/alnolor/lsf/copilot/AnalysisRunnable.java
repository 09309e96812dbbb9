/*
 * Searches one rectangle of a 500×500 height grid for the fastest way to reach a target cell: jump
 * from the bus at some point on its path, free-fall to a cell, then glide from that cell to the
 * target. Each worker covers its own cell range and keeps its best candidate in ResultProcess.
 * Everything else is read from the static fields on App, which must be filled before run() is
 * called. GetData() must be called after run() finishes; it merges the worker's best candidate
 * into App's global best time and points.
 */
package com.alnolor.lsf.copilot;

public class AnalysisRunnable implements Runnable {

    /**
     * Slot layout: 0 and 1 are the deploy cell, 2 and 3 the rounded jump point, 4 the total time
     * (lower is better), 5 the deploy height, and 6 is 1 when the opening height is computed
     * rather than the fixed App.Deploy.
     */
    public double[] ResultProcess = new double[7];
    /**
     * Cell bounds to scan; the minimum is inclusive and the maximum exclusive.
     */
    public int xMin, xMax, yMin, yMax;

    public AnalysisRunnable(int xMin, int xMax, int yMin, int yMax){
        this.xMin = xMin;
        this.yMin = yMin;
        this.xMax = xMax;
        this.yMax = yMax;
        // Clamps the range to 0..500, so a caller can pass overlapping or out-of-grid bounds
        // without indexing past the grid.
        if(this.xMin < 0) this.xMin = 0;
        if(this.yMin < 0) this.yMin = 0;
        if(this.xMax > 500) this.xMax = 500;
        if(this.yMax > 500) this.yMax = 500;
    }

    @Override
    public void run() {
        double jumpX, jumpY, stand_altitude, deployAltitude, distance, time, altitude, free_fall_time, flying_time, jump_time, direction_x, direction_y, deviation_x, deviation_y, distance_flown_sq, projected_deployment_altitude, freeFallV;
        boolean isObstruction;
        double glider_speed_ratio;

        // Starting at Double.MAX_VALUE means any valid candidate beats it, and every pruning test
        // below compares against this running best.
        ResultProcess[4] = Double.MAX_VALUE;
        ResultProcess[0] = 0;
        ResultProcess[1] = 0;
        ResultProcess[2] = -1;
        ResultProcess[3] = -1;
        ResultProcess[5] = -1;
        ResultProcess[6] = 0;

        // Only the flattened index is checked, which must fall within the 250000 entries (500*500)
        // of App.landing.
        if(App.target[0] * 500 + App.target[1] < 0) return;
        if(App.target[0] * 500 + App.target[1] > 249999) return;

        stand_altitude = App.landing[App.target[0] * 500 + App.target[1]];
        // This is how far App.Deploy lies above the target's own ground height.
        deployAltitude = App.Deploy - stand_altitude;

        // grid cells are 5.2 units wide, 27.04 is 5.2 squared
        for(int ix = xMin; ix < xMax; ix++){
            double distance_sq_x = ((ix - App.target[0])*(ix - App.target[0]))* 27.04;
            for(int iy = yMin; iy < yMax; iy++){
                // Height above the target when the canopy opens App.Deploy above this cell; a
                // positive value means the glide can start at the fixed deploy height.
                altitude = App.landing[ix * 500 + iy] + deployAltitude;
                if(altitude > 0){
                    // Altitude over ground... will result in gliding

                    distance_flown_sq = (((iy-App.target[1])*(iy-App.target[1])) * 27.04 + distance_sq_x);
                    // Time to lose that height at the glider's vertical speed.
                    flying_time = altitude / App.GliderV;
                    // Compares squared quantities, so the square root is taken only for cells that
                    // are in glide range and could still beat the best time.
                    if(!((flying_time*flying_time*App.GliderH2 > distance_flown_sq) && (flying_time < ResultProcess[4]))){
                        continue;
                    }

                    distance = Math.sqrt(distance_flown_sq);
                    projected_deployment_altitude = App.landing[ix * 500 + iy] + App.Deploy;
                    // Unit step from the cell toward the target, in cell units. At the target cell
                    // itself distance is 0, so the trajectory loop below never runs.
                    direction_x = (App.target[0] - ix) / distance;
                    direction_y = (App.target[1] - iy) / distance;

                    isObstruction = false;

                    deviation_x = 0;
                    deviation_y = 0;

                    // Height lost per unit of horizontal distance flown.
                    glider_speed_ratio = App.GliderV / App.GliderH;
                    //check gliding trajectory from the point to target
                    while((deviation_x < distance)&&(! isObstruction)){
                        // Walks one cell length at a time. The square root in the next line
                        // reduces to deviation, because the direction is a unit vector.
                        deviation_x += 1;
                        deviation_y += 1;
                        //calculate current altitude for glider
                        altitude = projected_deployment_altitude - Math.sqrt(((ix - (ix + direction_x*deviation_x))*(ix - (ix + direction_x*deviation_x)) + ((iy - (iy + direction_y*deviation_y))*(iy - (iy + direction_y*deviation_y))))) * 5.2 * glider_speed_ratio;
                        //check if glider is at least at terrain level

                        for(int ix2=0; ix2 < 2; ix2++){
                            // Samples the 2×2 block of cells around the current position; any cell
                            // higher than the glider marks the path as blocked.
                            for(int iy2=0; iy2 < 2; iy2++){
                                // Indices beyond the array end throw and are ignored, so those
                                // samples never count as obstructions.
                                try{
                                    if(App.landing[((int)Math.floor(ix + (direction_x * deviation_x)) + ix2)*500 + ((int)Math.floor(iy + (direction_y * deviation_y)) + iy2)] > altitude){
                                        isObstruction = true;
                                    }
                                }catch(Exception e){
                                }

                            }
                        }

                    }

                    //start drop selection checks
                    if(!isObstruction){
                        // The bus path is sampled from DropStart to DropStop. Each drop_time gives
                        // one candidate jump point.
                        double drop_duration = App.DropStop - App.DropStart;
                        //exploring every 0.05s along the plane's path
                        for(double drop_time = 0; drop_time < drop_duration; drop_time += 0.05){
                            // this is projected drop point
                            jumpX = App.DropStartX + App.BusDx * drop_time;
                            // this is projected drop point y location
                            jumpY = App.DropStartY + App.BusDy * drop_time;
                            // this is total time to -> projected(drop point) + Fall -> target
                            jump_time = flying_time + Math.sqrt(((jumpX - App.DropStartX)*(jumpX - App.DropStartX)) + ((jumpY - App.DropStartY) * (jumpY - App.DropStartY))) * 5.2 / App.BusSpeed;

                            // Bus time plus glide time alone already rules out the candidate if it
                            // is no better than the current best.
                            if(jump_time < ResultProcess[4]){

                                deviation_x = (ix - jumpX);
                                deviation_y = (iy - jumpY);

                                // Time needed to cover the horizontal distance from the jump point
                                // to the deploy cell at free-fall horizontal speed.
                                free_fall_time = Math.sqrt(deviation_x * deviation_x + deviation_y * deviation_y) * 5.2 / App.FreeFallH;

                                if(free_fall_time + jump_time < ResultProcess[4]){
                                    //calculate the freefall height difference
                                    altitude = App.BusAlt - projected_deployment_altitude;
                                    // The vertical speed that free fall would need so the fall
                                    // ends exactly when the horizontal travel does.
                                    freeFallV = altitude / free_fall_time;

                                    // If that speed exceeds the maximum, the fall takes longer.
                                    // For example, 300 of height with free_fall_time 5 gives 60;
                                    // with FreeFallMax 50, time becomes 6.
                                    if(freeFallV > App.FreeFallMax){
                                        time = altitude / App.FreeFallMax;
                                    }else time = free_fall_time;

                                    // A required vertical speed at or below FreeFallMin means the
                                    // jumper would reach the opening height before covering the
                                    // distance, so the candidate is dropped.
                                    if((time + jump_time < ResultProcess[4]) && (freeFallV > App.FreeFallMin)){
                                        // time is never below free_fall_time here, so this takes
                                        // the larger of the two.
                                        if(time > free_fall_time) free_fall_time = time;
                                        time = free_fall_time + jump_time;
                                        //New time to beat
                                        if(ResultProcess[4] > time){
                                            ResultProcess[4] = time;
                                            ResultProcess[0] = ix;
                                            ResultProcess[1] = iy;
                                            ResultProcess[2] = (int) Math.round(jumpX);
                                            ResultProcess[3] = (int) Math.round(jumpY);
                                            // Gliding from the fixed deploy height, so slot 6
                                            // stays 0.
                                            ResultProcess[5] = App.Deploy;
                                            ResultProcess[6] = 0;
                                        }
                                    }

                                }
                            }
                        }
                    }

                }else{
                    //Calculate drop distance
                    double distance_sq_y = (((iy - App.target[1])*(iy - App.target[1]))) * 27.04;
                    // The cell lies too low for the fixed deploy height, so the glide is worked
                    // out backward from the target instead.
                    double distance_sq = distance_sq_x + distance_sq_y;
                    // Shortest glide time that covers the horizontal distance, and 140 gives the
                    // height lost over that time.
                    flying_time = Math.sqrt(distance_sq / App.GliderH2);
                    double drop = App.GliderV * flying_time;

                    if(flying_time < ResultProcess[4]){
                        distance = Math.sqrt(distance_sq);
                        // Opening height that makes the glide end exactly at the target's ground
                        // height.
                        projected_deployment_altitude = stand_altitude + drop;
                        direction_x = (App.target[0] - ix) / distance;
                        direction_y = (App.target[1] - iy) / distance;
                        isObstruction = false;
                        deviation_x = 0;
                        glider_speed_ratio = App.GliderV / App.GliderH;

                        // Same obstruction walk as above, except that deviation_x serves as the
                        // step count on both axes.
                        while((deviation_x < distance)&&(! isObstruction)){
                            deviation_x += 1;
                            altitude = projected_deployment_altitude - Math.sqrt(((ix - (ix + direction_x*deviation_x))*(ix - (ix + direction_x*deviation_x))) + ((iy - (iy + direction_y*deviation_x)) * (iy - (iy + direction_y*deviation_x)))) * 5.2 * glider_speed_ratio;
                            for(int ix2=0; ix2 < 2; ix2++){
                                for(int iy2=0; iy2 < 2; iy2++){
                                    try{
                                        if(App.landing[((int)Math.floor(ix + (direction_x * deviation_x)) + ix2)*500 + ((int)Math.floor(iy + (direction_y * deviation_x)) + iy2)] > altitude){
                                            isObstruction = true;
                                        }
                                    }catch(Exception e){
                                    }
                                }
                            }
                        }

                        if(! isObstruction){
                            // Same bus-path sampling and timing rules as the gliding branch.
                            double drop_duration = App.DropStop - App.DropStart;
                            //exploring every 0.05s along the plane's path
                            for(double drop_time = 0; drop_time < drop_duration; drop_time += 0.05){

                                jumpX = App.DropStartX + App.BusDx * drop_time;
                                jumpY = App.DropStartY + App.BusDy * drop_time;
                                jump_time = flying_time + Math.sqrt(((jumpX - App.DropStartX)*(jumpX - App.DropStartX)) + ((jumpY - App.DropStartY) * (jumpY - App.DropStartY))) * 5.2 / App.BusSpeed;

                                if(jump_time < ResultProcess[4]){
                                    deviation_x = (ix - jumpX);
                                    deviation_y = (iy - jumpY);

                                    free_fall_time = Math.sqrt(deviation_x*deviation_x + deviation_y*deviation_y) * 5.2 / App.FreeFallH;

                                    if(free_fall_time + jump_time < ResultProcess[4]){
                                        //calculate the freefall height difference
                                        altitude = App.BusAlt - projected_deployment_altitude;
                                        freeFallV = altitude / free_fall_time;

                                        if(freeFallV > App.FreeFallMax){
                                            time = altitude / App.FreeFallMax;
                                        }else time = free_fall_time;

                                        if((time + jump_time < ResultProcess[4]) && (freeFallV > App.FreeFallMin)){
                                            if(time > free_fall_time) free_fall_time = time;
                                            time = free_fall_time + jump_time;
                                            //New time to beat
                                            if(ResultProcess[4] > time){
                                                ResultProcess[4] = time;
                                                ResultProcess[0] = ix;
                                                ResultProcess[1] = iy;
                                                ResultProcess[2] = (int) Math.round(jumpX);
                                                ResultProcess[3] = (int) Math.round(jumpY);
                                                // Stored as height above this cell's ground, with
                                                // slot 6 set to 1 to mark a computed opening height.
                                                ResultProcess[5] = projected_deployment_altitude - App.landing[ix * 500 + iy];
                                                ResultProcess[6] = 1;
                                            }
                                        }

                                    }

                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Merges this worker's result into App only when it is strictly faster than App.Time;
     * isSelfDeploy follows the taken result's slot 6.
     */
    public void GetData(){
        // Strict comparison, so on a tie the result merged first is kept. Slots 0 to 3 already
        // hold whole numbers, so the rounding only converts them to int.
        if(App.Time > ResultProcess[4]){
            App.Time = ResultProcess[4];
            App.deploy[0] = (int) Math.round(ResultProcess[0]);
            App.deploy[1] = (int) Math.round(ResultProcess[1]);
            App.jump[0] = (int) Math.round(ResultProcess[2]);
            App.jump[1] = (int) Math.round(ResultProcess[3]);
            App.deploy_altitude = ResultProcess[5];

            App.isSelfDeploy = ResultProcess[6] == 1;
        }
    }

}
